// Stand-in for the workflow host's API (the host is not to be had): a schema field that holds values, not fields.
package com.ralvano.schema.interFace;

import com.ralvano.schemagen.interFace.FieldType;

public class SlpDataField extends SlpField
{
  private Object defaultValue;

  SlpDataField(String name, FieldType type, boolean required, boolean list)
  {
    super(name, type, required, list);
  }

  public void setDefaultValue(Object defaultValue)
  {
    this.defaultValue = defaultValue;
  }
}
