package com.tallarix.camera.canon.protocol.messageresponse;

import com.tallarix.camera.canon.device.CanonCameraDevice;
import com.tallarix.camera.canon.protocol.ICanonConverter;
import com.tallarix.camera.canon.protocol.MessageHandlerException;
import com.tallarix.common.util.NamedChoice;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintIntRange;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * For integer parameters that return a list of values that could be positive or
 * negative this class reads the given values and updates the param using a
 * choice or range constraint. If a name map is given the names returned from the
 * value will be used for the choice names.
 */
public abstract class CanonListResponseHandler<T> extends CanonBaseResponseHandler implements ICanonConversionHandler<T> {
    /**
     * The converter to use if the device values need to be converted to the UI
     * values.
     */
    private final ICanonConverter<T> converter;

    /**
     * Collection of values and their names to use the name in the constraint.
     */
    private HashMap<Integer, String> nameMap;

    /**
     * Creates a parameter handler for the given OID with a default constraint.
     *
     * @param paramOid OID of the parameter
     */
    public CanonListResponseHandler(String paramOid) {
        this(paramOid, null, new HashMap<Integer, String>());
    }

    /**
     * Creates a parameter handler for the given OID with a default constraint.
     *
     * @param paramOid OID of the parameter
     * @param converter Converter to convert the UI values from the device value
     */
    public CanonListResponseHandler(String paramOid, ICanonConverter<T> converter) {
        this(paramOid, converter, new HashMap<Integer, String>());
    }

    /**
     * Creates a parameter handler for the given OID.
     *
     * @param paramOid OID of the parameter
     * @param converter Converter to convert the UI values from the device value
     * @param nameMap Map of named values to their correct display names
     */
    public CanonListResponseHandler(String paramOid, ICanonConverter<T> converter, HashMap<Integer, String> nameMap) {
        super(paramOid);
        this.converter = converter;
        this.nameMap = nameMap;
    }

    @Override
    protected void handleData(CanonCameraDevice device, String data) throws MessageHandlerException {
        // An empty string splits into one empty entry, which both shown parseData versions reject.
        // Empty fields in the middle, as in "1,,2", are rejected too.
        String[] values = data.split(",");
        // Parsing happens before the parameter lookup, so malformed data throws before any
        // constraint is read or changed.
        int[] listValues = this.parseData(device, values);

        boolean isChanged = false;
        
        try {
            // Any NullPointerException in this block, including one from a null param, is reported
            // as a missing parameter.
            Param<?> param = device.getParam(OIDUtils.getFrom(this.getParamOid()));
            Constraint oldConstraint = param.getConstraint();

            // Only int choice and int range constraints are updated. Any other constraint type is
            // left alone, and the call still counts as successful.
            if (oldConstraint instanceof ConstraintIntChoice) {
                ConstraintIntChoice constraint = this.createChoiceConstraint(listValues);

                // An identical choice list sends no constraint and requests no value refresh.
                if (!((ConstraintIntChoice) oldConstraint).isSameChoices(constraint)) {
                    device.getLogger().info("Updating choice constraint for " + this.getParamOid());
                    device.getProtocolAdapter().updateParamConstraint(device, this.getParamOid(), constraint);
                    isChanged = true;
                }

            } else if (oldConstraint instanceof ConstraintIntRange) {
                // The range keeps only the extremes of the list and the old step size. For example
                // "5,-3,10" gives min -3 and max 10.
                Integer newMin = listValues[0];
                Integer newMax = listValues[0];
                
                for (int val : listValues) {
                    if (val < newMin) newMin = val;
                    if (val > newMax) newMax = val;
                }
                
                if (((ConstraintIntRange) oldConstraint).getMinval().intValue() != newMin.intValue()
                    || ((ConstraintIntRange) oldConstraint).getMaxval().intValue() != newMax.intValue()) 
                {
                    device.getLogger().info("Updating range constraint for " + this.getParamOid() + " to " + newMin + " to " + newMax);
                    ConstraintIntRange newConstraint = new ConstraintIntRange(newMin, newMax, ((ConstraintIntRange) oldConstraint).getStepSize().intValue());
                    device.getProtocolAdapter().updateParamConstraint(device, this.getParamOid(), newConstraint);
                    isChanged = true;
                }
            }
            
            // The value is read again only after a constraint change, so that it matches the new
            // choices or bounds.
            if (isChanged) {
                // update the value if the constraint changed
                device.requestParamUpdateFromCamera(this.getParamOid());
            }
            
        } catch (NullPointerException e) {
            throw new MessageHandlerException(new StringBuilder("Unable to locate parameter for ").append(this.getParamOid()).toString());
        }
    }

    /**
     * Parse the data from the formatted string in the CGI response into a
     * number list.
     * 
     * @param device Device to parse the data for
     * @param values List values to parse
     * @return List of parsed values
     * @throws MessageHandlerException If the data could not be parsed
     */
    protected abstract int[] parseData(CanonCameraDevice device, String[] values) throws MessageHandlerException;

    /**
     * Create a choice constraint from the given new values. If a name map was
     * set the names in the map will be used instead of trying to get the proper
     * value.
     * The values list must be sorted in the order they desired for the constraint.
     *
     * @param newValues New values to add to the constraint
     * @return Int Choice Constraint if it could be created
     * @throws MessageHandlerException If could not create the constraint
     */
    protected ConstraintIntChoice createChoiceConstraint(int[] newValues) throws MessageHandlerException {
        // Choices keep the order of newValues, so the order parseData returns is the order shown.
        List<NamedChoice> choiceList = new ArrayList<NamedChoice>(newValues.length);
        
        for (int i=0; i<newValues.length; ++i) {
            final int value = newValues[i];
            // If any single value fails to get a name, the whole constraint is abandoned.
            final String displayName = this.getValDisplayName(value);
            
            choiceList.add(new NamedChoice(value, displayName));
        }

        return new ConstraintIntChoice(choiceList.toArray(new NamedChoice[choiceList.size()]));
    }

    /**
     * @return The name map being used for this parsed parameter
     */
    public HashMap<Integer, String> getNameMap() {
        return nameMap;
    }

    /**
     * Set the item name mapping. Values in the map will be matched up to during
     * the update process and the names used. If the value couldn't be found the
     * value itself will be used as the name.
     *
     * @param nameMap The value to name map for the items
     */
    public void setNameMap(HashMap<Integer, String> nameMap) {
        // The map is consulted only when choice names are built, so a new map takes effect on the
        // next list response.
        this.nameMap = nameMap;
    }

    @Override
    public ICanonConverter<T> getConverter() {
        return converter;
    }
    
    /**
     * Get the display name for a given list value.
     *
     * @param uiValue The UI value
     * @return The display name
     * @throws MessageHandlerException If no display name could be found
     */
    protected String getValDisplayName(int uiValue) throws MessageHandlerException {
        // A null map acts like an empty one. Unmapped values are shown as their decimal text.
        String displayName = null;
        
        if (this.nameMap != null)
            displayName = this.nameMap.get(uiValue);
        
        if (displayName == null)
            displayName = Integer.toString(uiValue);
        
        return displayName;
    }
}
