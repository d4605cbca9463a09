// Stand-in for the workflow host's API (the host is not to be had): the type of a schema field.
package com.ralvano.schemagen.interFace;

public enum FieldType
{
  TEXT, INTEGER, DECIMAL, DATE_TIME, BOOLEAN, BINARY, CONTAINER
}
