package com.tallarix.camera.canon.protocol.messageresponse;

import com.tallarix.camera.canon.protocol.ICanonConverter;

/** 
 *  A ICanonConversionHandler interface.
 *  Identifies classes that hold a converter.
 */
public interface ICanonConversionHandler <T>{
    /**
     * Get the converter object for the response handler.
     * 
     * @return ICanonConverter converter object.
     */
    public ICanonConverter<T> getConverter();
}
