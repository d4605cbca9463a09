// Stand-in for the workflow host's API (the host is not to be had): a field of a plug-in's input or output schema.
package com.ralvano.schema.interFace;

import com.ralvano.schemagen.interFace.FieldType;

public class SlpField
{
  private final String name;
  private final FieldType type;
  private final boolean required, list;

  protected SlpField(String name, FieldType type, boolean required, boolean list)
  {
    this.name = name;
    this.type = type;
    this.required = required;
    this.list = list;
  }

  public static SlpField newInstanceRO(String name, FieldType type, boolean required, boolean list)
  {
    return new SlpDataField(name, type, required, list);
  }

  /** A field whose value the host's editor does not show, such as a password. */
  public static SlpField newInstanceROHidden(String name, FieldType type, boolean required, boolean list)
  {
    return newInstanceRO(name, type, required, list);
  }

  /** A field with no type of its own: the caller binds it to a list of its choice (getType() is null until then). */
  public static SlpField newInstanceGeneric(String name, boolean required)
  {
    return new SlpField(name, null, required, true);
  }

  public String getName()
  {
    return name;
  }

  public FieldType getType()
  {
    return type;
  }

  public boolean isRequired()
  {
    return required;
  }

  public boolean isList()
  {
    return list;
  }
}
