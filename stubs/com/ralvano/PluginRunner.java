// Stand-in for the workflow host (the host is not to be had): runs one plug-in from the shell, doing the host's part.
// java -jar target/ralvano-plugins.jar PLUGIN_CLASS [NAME:TYPE ...] [NAME=VALUE ...]  (see README.md)
package com.ralvano;

import com.ralvano.runtime.service.data.RunBinary;
import com.ralvano.runtime.service.data.RunBinaryList;
import com.ralvano.runtime.service.data.RunBoolean;
import com.ralvano.runtime.service.data.RunData;
import com.ralvano.runtime.service.data.RunDataList;
import com.ralvano.runtime.service.data.RunDateTime;
import com.ralvano.runtime.service.data.RunDecimal;
import com.ralvano.runtime.service.data.RunElement;
import com.ralvano.runtime.service.data.RunInteger;
import com.ralvano.runtime.service.data.RunListElement;
import com.ralvano.runtime.service.data.RunNonListElement;
import com.ralvano.runtime.service.data.RunText;
import com.ralvano.runtime.service.data.RunTextList;
import com.ralvano.schema.interFace.SlpField;
import com.ralvano.schema.interFace.SlpFieldContainer;
import com.ralvano.schemagen.interFace.FieldType;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginRunner
{
  public static void main(String[] args)
  {
    System.exit(run(args, System.out, System.err));
  }

  /** Runs the plug-in that args[0] names with the rest of args; answers the exit status. */
  public static int run(String[] args, PrintStream out, PrintStream err)
  {
    if (args.length == 0)
    {
      err.println("usage: PLUGIN_CLASS [NAME:TYPE ...] [NAME=VALUE ...]");
      return 2;
    }
    try
    {
      PluginAPI plugin = (PluginAPI)Class.forName(args[0]).getDeclaredConstructor().newInstance();
      out.println(plugin.getName() + ": " + plugin.getDescription());
      SlpFieldContainer inputFields = SlpFieldContainer.newInstanceRO("Input", true, false);
      SlpFieldContainer outputFields = SlpFieldContainer.newInstanceRO("Output", true, false);
      plugin.configureIO(inputFields, outputFields);

      // NAME:TYPE shapes first, since the values are parsed by their fields' types
      for (int i = 1; i < args.length; i++)
        if (!args[i].contains("="))
          try
          {
            int colon = args[i].lastIndexOf(':');
            String[] path = args[i].substring(0, colon).split("\\.");
            shape(inputFields.getField(path[0]) != null ? inputFields : outputFields, path,
              FieldType.valueOf(args[i].substring(colon + 1)));
          }
          catch (RuntimeException re)
          {
            throw new Exception("Bad shape '" + args[i] + "'");
          }

      RunData input = new RunData(inputFields, outputFields);
      RunData output = new RunData(inputFields, outputFields);
      Map<String, String> outputPaths = new HashMap<String, String>();
      for (int i = 1; i < args.length; i++)
      {
        int equals = args[i].indexOf('=');
        if (equals < 0)
          continue;
        String name = args[i].substring(0, equals), value = args[i].substring(equals + 1);
        String[] path = name.split("\\.");
        if (inputFields.getField(path[0]) == null && outputFields.getField(path[0]) != null)
          outputPaths.put(name, value);
        else
          try
          {
            setValue(input, inputFields, path, 0, value);
          }
          catch (RuntimeException re)
          {
            throw new Exception("Bad argument '" + args[i] + "'");
          }
      }
      checkRequired(input, inputFields, "");

      plugin.execute(input, output);
      print(output, outputFields, "", outputPaths, out);
      return 0;
    }
    catch (Exception e)
    {
      err.println(e.getClass().getSimpleName() + ": " + e.getMessage());
      return 1;
    }
  }

  /** Gives a field that the plug-in leaves to its caller its shape: a generic list, or a data field of an adjustable container. */
  private static void shape(SlpFieldContainer owner, String[] path, FieldType type) throws Exception
  {
    List<SlpField> fields = owner.getFields();
    SlpField field = owner.getField(path[0]);
    if (field.getType() == null && path.length == 1)
    {
      fields.set(fields.indexOf(field), SlpField.newInstanceRO(path[0], type, field.isRequired(), true));
      return;
    }
    if (field.getType() == null)
    {
      SlpFieldContainer bound = SlpFieldContainer.newInstanceRO(path[0], field.isRequired(), true);
      bound.setAdjustDataFields(true);
      fields.set(fields.indexOf(field), field = bound);
    }
    if (path.length != 2 || !(field instanceof SlpFieldContainer) || !((SlpFieldContainer)field).isAdjustDataFields())
      throw new Exception("Field '" + path[0] + "' takes no shape from its caller");
    ((SlpFieldContainer)field).getFields().add(SlpField.newInstanceRO(path[1], type, false, false));
  }

  /** Sets the value of the field that path names from path[index] on, within data and its field container. */
  private static void setValue(RunData data, SlpFieldContainer container, String[] path, int index, String value)
    throws Exception
  {
    String name = path[index];
    SlpField field = container.getField(name);
    if (field == null || field.getType() == null)
      throw new Exception("No field '" + name + "' (or no shape given for it)");
    RunElement element = data.getElement(name);
    if (field instanceof SlpFieldContainer)
    {
      RunData inner;
      if (field.isList())
      {
        if (element == null)
          data.setElement(name, element = new RunDataList());
        List<RunData> rows = ((RunDataList)element).getValuesAsList();
        int row = Integer.parseInt(path[++index]);
        while (rows.size() <= row)
          rows.add(new RunData());
        inner = rows.get(row);
      }
      else
      {
        if (element == null)
          data.setElement(name, element = new RunData());
        inner = (RunData)element;
      }
      setValue(inner, (SlpFieldContainer)field, path, index + 1, value);
    }
    else if (index != path.length - 1)
      throw new Exception("'" + name + "' is no container");
    else if (field.isList())
    {
      if (element == null)
        data.setElement(name, element = field.getType() == FieldType.TEXT ? new RunTextList()
          : field.getType() == FieldType.BINARY ? new RunBinaryList() : new RunListElement<Object>());
      ((RunListElement<Object>)element).getValuesAsList().add(parse(field.getType(), value).getValue());
    }
    else
      data.setElement(name, parse(field.getType(), value));
  }

  /** The value that text gives in a field of that type; for BINARY, text is the path of a file. */
  private static RunNonListElement<?> parse(FieldType type, String text) throws Exception
  {
    RunNonListElement<?> element;
    switch (type)
    {
    case BINARY: return new RunBinary(Files.readAllBytes(Paths.get(text)));
    case INTEGER: element = new RunInteger(); break;
    case DECIMAL: element = new RunDecimal(); break;
    case DATE_TIME: element = new RunDateTime(); break;
    case BOOLEAN: element = new RunBoolean(null); break;
    default: element = new RunText(null); break;
    }
    if (!element.addValueFromString(text))
      throw new Exception("Invalid " + type + " '" + text + "'");
    return element;
  }

  private static void checkRequired(RunData data, SlpFieldContainer container, String prefix) throws Exception
  {
    for (SlpField field : container.getFields())
    {
      RunElement element = data.getElement(field.getName());
      String name = prefix + field.getName();
      if (element == null && field.isRequired())
        throw new Exception("Required input '" + name + "' is missing");
      if (element instanceof RunDataList)
      {
        RunData[] rows = ((RunDataList)element).getValues();
        for (int i = 0; i < rows.length; i++)
          checkRequired(rows[i], (SlpFieldContainer)field, name + "." + i + ".");
      }
      else if (element instanceof RunData)
        checkRequired((RunData)element, (SlpFieldContainer)field, name + ".");
    }
  }

  /** Prints each output as NAME=VALUE; a BINARY output that NAME=PATH named goes to that file. */
  private static void print(RunData data, SlpFieldContainer container, String prefix, Map<String, String> paths,
    PrintStream out) throws Exception
  {
    for (SlpField field : container.getFields())
    {
      RunElement element = data.getElement(field.getName());
      String name = prefix + field.getName();
      if (element instanceof RunDataList)
      {
        RunData[] rows = ((RunDataList)element).getValues();
        for (int i = 0; i < rows.length; i++)
          print(rows[i], (SlpFieldContainer)field, name + "." + i + ".", paths, out);
      }
      else if (element instanceof RunData)
        print((RunData)element, (SlpFieldContainer)field, name + ".", paths, out);
      else if (element instanceof RunListElement)
        for (Object value : ((RunListElement<?>)element).getValuesAsList())
          out.println(name + "=" + value);
      else if (element instanceof RunBinary && paths.containsKey(name))
      {
        Files.write(Paths.get(paths.get(name)), ((RunBinary)element).getValue());
        out.println(name + "=" + paths.get(name));
      }
      else if (element != null)
        out.println(name + "=" + element);
    }
  }
}
