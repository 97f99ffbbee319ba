package com.tallarix.camera.canon.protocol.messageresponse;

import com.tallarix.camera.canon.device.CanonCameraDevice;
import com.tallarix.camera.canon.protocol.CanonNumConverter;
import com.tallarix.camera.canon.protocol.ICanonConverter;
import com.tallarix.camera.canon.protocol.MessageHandlerException;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintFloatRange;
import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;

/**
 * For integer parameters that return a list of low and high values that could
 * be positive or negative this class reads the given values and updates the
 * param using a number range constraint.
 */
public class CanonRangeResponseHandler extends CanonBaseResponseHandler implements ICanonConversionHandler<Integer> {
    /**
     * Index into the result array for the max value.
     */
    private static final int MAX_INDEX = 0;
    
    /**
     * Index into the result array for the min value.
     */
    private static final int MIN_INDEX = 1;
    
    /**
     * Size of the result array.
     */
    private static final int ARRAY_SIZE = 2;
    
    /**
     * Value used to convert a device integer to a UI number.
     */
    private static final int DEFAULT_CONVERSION_OPERAND = 1;
    
    /**
     * Value used in range value if a step size is not set.
     */
    private static final int DEFAULT_STEP_SIZE = 1;
    
    /**
     * Digits to the right of the decimal point in the UI value.
     */
    private static final int DEFAULT_PRECISION = 0;
    
    /**
     * The converter to use if the device values need to be converted to the UI
     * values.
     */
    private final ICanonConverter<Integer> converter;
    
    /**
     * The step size for moving the value up and down in the range.
     */
    private float stepSize = DEFAULT_STEP_SIZE;

    /**
     * Creates a parameter handler for the given OID.
     *
     * @param paramOid OID of the parameter
     */
    public CanonRangeResponseHandler(String paramOid) {
        this(paramOid, new CanonNumConverter(DEFAULT_CONVERSION_OPERAND));
    }

    /**
     * Creates a parameter handler for the given OID.
     *
     * @param paramOid OID of the parameter
     * @param converter Converter to convert the UI values from the device
     * value.
     */
    public CanonRangeResponseHandler(String paramOid, ICanonConverter<Integer> converter) {
        super(paramOid);
        this.converter = converter;
    }
    
    /**
     * Creates a parameter handler for the given OID.
     *
     * @param paramOid OID of the parameter
     * @param converter Converter to convert the UI values from the device
     * value.
     * @param stepSize Step value to move the range up and down
     */
    public CanonRangeResponseHandler(String paramOid, ICanonConverter<Integer> converter, float stepSize) {
        super(paramOid);
        this.converter = converter;
        // The step size is stored as given and is later passed unchanged into every new range
        // constraint.
        this.stepSize = stepSize;
    }

    @Override
    protected void handleData(CanonCameraDevice device, String data) throws MessageHandlerException {
        final String[] values = data.split(",");
        
        // Exactly two fields are required, max first and then min, e.g. "100,-100". Data such as
        // "5" or "5," splits into one field and throws.
        if (values.length == 2) {
            
            boolean doReplace = false;
            // One unparsable field comes back as null instead of failing, so only the other bound
            // is taken from the data.
            final Integer[] maxMin = this.parseData(values);
            final Param<?> param = device.getParam(OIDUtils.getFrom(this.getParamOid()));

            if (param != null) {
                Integer maxValue = maxMin[MAX_INDEX];
                Integer minValue = maxMin[MIN_INDEX];
                
                Constraint oldConstraint = param.getConstraint();
                
                if (oldConstraint instanceof ConstraintNumberRange) {
                    final ConstraintNumberRange oldRangeContraint = (ConstraintNumberRange) oldConstraint;
                    
                    // A missing bound is filled from the old range, so "abc,-50" changes only the
                    // minimum.
                    if (minValue == null) minValue = oldRangeContraint.getMinval().intValue();
                    if (maxValue == null) maxValue = oldRangeContraint.getMaxval().intValue();
                    
                    // Each Integer is unboxed and compared numerically. The old bounds are
                    // truncated by intValue first, so an old minimum of 0.5 compares as 0.
                    if (minValue != oldRangeContraint.getMinval().intValue()
                        || maxValue != oldRangeContraint.getMaxval().intValue())
                    {
                        doReplace = true;
                    }
                    
                } else if (minValue == null || maxValue == null) {
                    // With no old range there is nothing to fill a missing bound from.
                    throw new MessageHandlerException("No range to fill the missing bound in '" + data
                        + "' from for parameter " + this.getParamOid() + ".");
                } else {
                    // Any other constraint, including none at all, is replaced with a new range.
                    doReplace = true;
                }
                
                if (doReplace) {
                    // Equal bounds are rejected as well. This is logged at debug level only, and
                    // processResponse still reports success.
                    if (minValue >= maxValue) {
                        doReplace = false;
                        
                        device.getLogger().debug("Ignored range constraint change for parameter "
                            + this.getParamOid() + " as the minimum, " + minValue 
                            + ", is >= to the maximum, " + maxValue);
                    }
                }
                
                if (doReplace) {
                    final ConstraintNumberRange constraint = this.createConstraint(minValue, maxValue);
                    if (constraint != null) {
                        device.getProtocolAdapter().updateParamConstraint(device, this.getParamOid(), constraint);
                    } else {
                        throw new MessageHandlerException(new StringBuilder("Failed to create constraint for parameter ").append(this.getParamOid()).append(" from data '").append(data).append("'.").toString());
                    }
                }
                
            } else {
                throw new MessageHandlerException(new StringBuilder("Unable to locate parameter for ").append(this.getParamOid()).toString());
            }
            
        } else {
            throw new MessageHandlerException(new StringBuilder("Failed to parse data '").append(data).append("' into two values for range constrained parameter ").append(this.getParamOid()).append(".").toString());
        }
    }
    
    /**
     * Parse the data from the formatted string in the CGI response into a two
     * integer list.
     * 
     * @param values List values to parse
     * @return Array with the max value at index MAX_INDEX and min value at
     * index MIN_INDEX
     * @throws MessageHandlerException If the data could not be parsed
     */
    protected Integer[] parseData(String[] values) throws MessageHandlerException {
        // Index 0 holds the max and index 1 the min, following the order of the device data.
        final Integer[] result = new Integer[ARRAY_SIZE];
        int parseFails = 0;
        
        try {
            result[MAX_INDEX] = Integer.parseInt(values[0]);
            
        } catch (final NumberFormatException e) {
            result[MAX_INDEX] = null;
            ++parseFails;
        }
        
        try {
            result[MIN_INDEX] = Integer.parseInt(values[1]);
            
        } catch (final NumberFormatException e) {
            ++parseFails;
            result[MIN_INDEX] = null;
            
            // This check is reached only from the second catch, so it throws only when both fields
            // fail. The attached cause is the failure of the min field.
            if (parseFails >= ARRAY_SIZE) {
                throw new MessageHandlerException("Failed to parse constraint data "
                    + String.join(",", values) + " for parameter "
                    + this.getParamOid() + " as a range.", e);
            }
        }
        
        return result;
    }
    
    /**
     * Create a number range constraint from the given new values.The values
     * must be sorted in the order they desired for the constraint.
     *
     * @param minValue Minimum value for the range
     * @param maxValue Maximum value for the range
     * @return Number Range Constraint
     */
    protected ConstraintNumberRange createConstraint(Integer minValue, Integer maxValue) {
        // The raw device bounds become the range values, and the converter's results become the
        // display bounds. For example, a converter that divides by 10 would show raw -100..100 as
        // -10..10.
        final float displayMin = this.getConverter().getUiValue(minValue).floatValue();
        final float displayMax = this.getConverter().getUiValue(maxValue).floatValue();
        
        // A precision of 0 means the display value shows no digits after the decimal point.
        return new ConstraintFloatRange(
            minValue.floatValue(), 
            maxValue.floatValue(), 
            displayMin, 
            displayMax,
            stepSize,
            DEFAULT_PRECISION
        );
    }

    @Override
    public ICanonConverter<Integer> getConverter() {
        return converter;
    }
    
    /**
     * Returns the float step size boxed as a Float.
     */
    public Number getStepSize() {
        return stepSize;
    }
}
