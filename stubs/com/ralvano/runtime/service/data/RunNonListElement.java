// Stand-in for the workflow host's API (the host is not to be had): an element that holds one value.
package com.ralvano.runtime.service.data;

public abstract class RunNonListElement<T> extends RunElement
{
  protected T value;

  protected RunNonListElement(T value)
  {
    this.value = value;
  }

  public T getValue()
  {
    return value;
  }

  /** Sets the value from its text; false, and the value left as it was, when the text is not of this type. */
  public boolean addValueFromString(String text)
  {
    try
    {
      value = parse(text);
      return true;
    }
    catch (RuntimeException re)
    {
      return false;
    }
  }

  protected abstract T parse(String text);

  @Override
  public String toString()
  {
    return String.valueOf(value);
  }
}
