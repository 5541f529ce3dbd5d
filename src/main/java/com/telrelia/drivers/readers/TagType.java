package com.telrelia.drivers.readers;

import com.telrelia.drivers.BadParameterException;

import java.util.List;
import java.util.Map;

/**
 * Tag type interface
 */
public interface TagType extends ReaderEntity {

    /**
     * Initialize tag type - called when attributes are set up
     * @throws BadParameterException for missing parameter
     * @throws DuplicateEntityIDException for duplicate ID
     */
    public void init() throws DuplicateEntityIDException, BadParameterException;
    /**
     * Clean up tag type
     */
    public void cleanup();
    /**
     * Set ID for tag type, if not already set
     * @param id ID value
     */
    public void setID(String id);
    /**
     * Get ID for tag type, if set
     */
    public String getID();
    /**
     * Set attributes supported by tag types
     * @param attribs array of attribute IDs
     */
    public void setTagGroupAttributes(String[] attribs);
    /**
     * Get attribute IDs supported by tag types, including defaulted
     * @return array of attribute IDs
     */
    public String[] getTagGroupAttributes();
    /**
     * Get group default attribute values
     * @return map of defaulted attributes (cannot be modified)
     */
    public Map<String,Object> getTagGroupDefaultAttributes();
    /**
     * Get distinct group attributes - combination of values that distinguish tag groups
     * @return array of attributes (if no override, use all attribute names)
     */
    public String[] getTagGroupDistinctAttributes();
    /**
     * Get attributes supported by tag types (without any defaulted)
     * @return read-convenience array of attributes
     */
    public String[] getTagAttributes();
    /**
     * Get attribute labels supported by tag types
     * @return read-convenience array of labels
     */
    public String[] getTagAttributeLabels();
    /**
     * Get attribute label for given attribute ID
     * @param id Attribute ID
     * @return label (same as ID if no label exists)
     */
    public String getTagAttributeLabel(String id);
    /**
     * Get current attribute count for tag type
     */
    public int getTagAttributeCount();
    /**
     * Get attribute index, by ID
     * @param id attribute ID
     * @return index of attribute within current and future attributes (-1 if bad ID)
     */
    public int getTagAttributeIndex(String id);
    /**
     * Get array of default values for attributes supported by tag types
     * @return immutable array of attributes, with default values (zero length if no attributes supported)
     */
    public Object[] getTagAttributeDefaultValues();
    /**
     * Set label
     * @param label tag label
     */
    public void setLabel(String label);
    /**
     * Get label
     * @return label of tag type (defaults to tag type ID is not explicitly set)
     */
    public String getLabel();
    /**
     * Instantiate tag group for tag type - for internal use only
     */
    public TagGroup createTagGroup();
    /**
     * Instantiate sub-tag group for tag type - for internal use only - tag type MUST be sub-type
     */
    public TagGroup createTagSubGroup(TagGroup parent); 
    /**
     * Add status change listener for tag type
     */
    public void addTagLifecycleListener(TagLifecycleListener listen);
    /**
     * Remove status change listener for tag type
     */
    public void removeTagLifecycleListener(TagLifecycleListener listen);
    /**
     * Get tag creation/deletion listeners (should only be used internal to driver)
     * @return unmodifiable list of listeners
     */
    public List<TagLifecycleListener> getTagLifecycleListeners();
    /**
     * Register new attribute, supplying default value
     * @param id attribute ID
     * @param defval default value
     * @param label attribute label, or null
     * @return index of registered attribute
     */
    public int registerTagAttribute(String id, Object defval, String label);
    /**
     * Get version for tag type (for use by config-file reading software)
     */
    public int getVersion();
    /**
     * Process delayed tag from expiration - tag is removed from table before this is called - implementer responsible for updating tag
     * @param tag delayed tag
     */
    public void processDelayedTag(Tag tag);
    /** 
     * Test if tag type is a sub-type (for sub-groups)
     * @return true if subtype
     */
    public boolean isSubType();
    /** 
     * Get list of valid sub-types for tag type
     * @return null if none
     */
    public String[] getSubTypes();
    /** 
     * Test if tag type supports enhanced payload verification
     * @return true if capable of enhanced payload verification
     */
    public boolean isEnhPayloadVerifySupported();
}
