// Stand-in for the workflow host's API (the host is not to be had): a schema field that holds other fields.
package com.ralvano.schema.interFace;

import com.ralvano.schemagen.interFace.FieldType;

import java.util.ArrayList;
import java.util.List;

public class SlpFieldContainer extends SlpField
{
  private final List<SlpField> fields = new ArrayList<SlpField>();
  private boolean adjustDataFields;

  private SlpFieldContainer(String name, boolean required, boolean list)
  {
    super(name, FieldType.CONTAINER, required, list);
  }

  public static SlpFieldContainer newInstanceRO(String name, boolean required, boolean list)
  {
    return new SlpFieldContainer(name, required, list);
  }

  public List<SlpField> getFields()
  {
    return fields;
  }

  public SlpField getField(String name)
  {
    for (SlpField field : fields)
      if (field.getName().equals(name))
        return field;
    return null;
  }

  public SlpDataField getDataField(String name)
  {
    SlpField field = getField(name);
    return field instanceof SlpDataField ? (SlpDataField)field : null;
  }

  public List<SlpDataField> getDataFields()
  {
    List<SlpDataField> dataFields = new ArrayList<SlpDataField>();
    for (SlpField field : fields)
      if (field instanceof SlpDataField)
        dataFields.add((SlpDataField)field);
    return dataFields;
  }

  /** Whether the plug-in's caller may add data fields to this container. */
  public boolean isAdjustDataFields()
  {
    return adjustDataFields;
  }

  public void setAdjustDataFields(boolean adjustDataFields)
  {
    this.adjustDataFields = adjustDataFields;
  }
}
