/*
 * Reads one sheet of a binary .xls workbook into a list of records, one per data row. The fields
 * of each record are the data fields configured on the plugin's Rows output container, matched to
 * cells by position: column A fills the first field, column B the second, and so on. execute picks
 * the sheet, optionally skips a heading row and checks each row's width against the field count.
 * cellValue converts one cell to an element of its field's type, calling parseBase64 for BINARY
 * fields.
 */
package com.ralvano.plugin.msdocs.excel;

import com.ralvano.PluginAPI;
import com.ralvano.runtime.service.data.RunBinary;
import com.ralvano.runtime.service.data.RunBoolean;
import com.ralvano.runtime.service.data.RunData;
import com.ralvano.runtime.service.data.RunDataList;
import com.ralvano.runtime.service.data.RunDateTime;
import com.ralvano.runtime.service.data.RunDecimal;
import com.ralvano.runtime.service.data.RunElement;
import com.ralvano.runtime.service.data.RunInteger;
import com.ralvano.runtime.service.data.RunText;
import com.ralvano.schema.data.SlpBoolean;
import com.ralvano.schema.interFace.SlpDataField;
import com.ralvano.schema.interFace.SlpField;
import com.ralvano.schema.interFace.SlpFieldContainer;
import com.ralvano.schemagen.interFace.FieldType;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Row.MissingCellPolicy;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ExcelRead implements PluginAPI
{
  private static final String
    XLS = "Xls",
    SHEET_NAME = "SheetName",
    CONTAINS_ROW_HEADINGS = "ContainsRowHeadings",
    ROWS = "Rows";
  
  private static Base64.Encoder base64Encoder = Base64.getEncoder().withoutPadding();

  private static Base64.Decoder base64Decoder = Base64.getDecoder();
  
  @Override
  public String getName()
  {
    return "excel:read";
  }

  @Override
  public String getDescription()
  {
    return "Read Microsoft Excel";
  }

  @Override
  public void configureIO(SlpFieldContainer input, SlpFieldContainer output)
  {
    // Xls is required; SheetName is optional and, when absent, the first sheet is read;
    // ContainsRowHeadings defaults to true.
    input.getFields().add(SlpField.newInstanceRO(XLS, FieldType.BINARY, true, false));
    input.getFields().add(SlpField.newInstanceRO(SHEET_NAME, FieldType.TEXT, false, false));
    SlpDataField containsRowHeadings = (SlpDataField)SlpField.newInstanceRO
      (CONTAINS_ROW_HEADINGS, FieldType.BOOLEAN, false, false);
    containsRowHeadings.setDefaultValue(new SlpBoolean(true));
    input.getFields().add(containsRowHeadings);

    SlpFieldContainer rows = SlpFieldContainer.newInstanceRO(ROWS, true, true);
    rows.setAdjustDataFields(true);
    output.getFields().add(rows);
  }

  @Override
  public void execute(RunData input, RunData output)
    throws Exception
  {
    byte[] xls = ((RunBinary)input.getElement(XLS)).getValue();
    RunText sheetElem = (RunText)input.getElement(SHEET_NAME);
    RunBoolean containsRowHeadingsElem = (RunBoolean)input.getElement(CONTAINS_ROW_HEADINGS);
    // A missing element counts as true, matching the declared default, so the first row is skipped
    // unless the input says false.
    boolean containsRowHeadings = containsRowHeadingsElem == null || containsRowHeadingsElem.getValue();
    // The output data fields are taken from the plugin's output container
    List<SlpDataField> outputFields = ((SlpFieldContainer)input.getPluginOutputContainer().getField(ROWS))
      .getDataFields();
    int fieldCount = outputFields.size();
    // Each cell yields exactly one value, so list fields cannot be filled and are rejected before
    // the workbook is opened.
    for (SlpDataField outputField : outputFields)
      if (outputField.isList())
        throw new Exception("Only non-list data fields allowed in output container '" + ROWS + "'");

    // Switch log4j to its simple logger context to keep POI's logging quiet
    System.setProperty
      ("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");    
    
    Workbook workbook = new HSSFWorkbook(new ByteArrayInputStream(xls));
    try
    {
      Sheet sheet;
      if (sheetElem == null)
      {
        sheet = workbook.getSheetAt(0);
        if (sheet == null)
          throw new Exception("No sheet in workbook");
      }
      else
      {
        String sheetName = sheetElem.getValue();
        sheet = workbook.getSheet(sheetName);
        if (sheet == null)
          throw new Exception("Sheet '" + sheetName + "' does not exist");
      }
      Iterator<Row> rowIter = sheet.iterator();
      // The first row that is actually present is dropped as the heading; if the sheet starts with
      // empty rows, that is the first filled row, not row 1.
      if (containsRowHeadings && rowIter.hasNext())
      {
        rowIter.next();
      }
            
      List<RunData> runDatas = new ArrayList<RunData>();
      while (rowIter.hasNext())
      {
        Row row = rowIter.next();
        // rows and cells that were never filled are not iterated: take each by its own index
        int rowNo = row.getRowNum() + 1;
        int cellIndex = 0;
        RunData runData = new RunData();
        // getLastCellNum is one past the last column holding a cell, so columns are read from A up
        // to it with gaps taken as blank. With the two checks around this loop, a row whose last
        // cell is in column C passes only when there are exactly three output fields.
        while (cellIndex < row.getLastCellNum())
        {
          if (cellIndex >= fieldCount)
            throw new Exception("More cells than output fields at row " + rowNo);
          SlpDataField dataField = outputFields.get(cellIndex++);
          try
          {
            // A missing cell is passed in as blank, which cellValue maps to null, so the field is
            // left unset or the row fails if the field is required.
            RunElement element = cellValue(row.getCell(cellIndex - 1, MissingCellPolicy.CREATE_NULL_AS_BLANK),
              dataField.getType());
            if (element != null)
              runData.setElement(dataField.getName(), element);
            else if (dataField.isRequired())
              throw new Exception("field '" + dataField.getName() + "' is required but not set");
          }
          catch (Throwable th)
          {
            // cellIndex has already moved past the failing cell, so the reported cell number is
            // one-based: a failure in column A reports cell 1.
            throw new Exception("Error reading value from row " + rowNo + " cell " + cellIndex +
              ": " + th.getMessage());
          }
        }
        // A row ending before the last field's column fails even when the remaining fields are
        // optional.
        if (cellIndex < fieldCount)
          throw new Exception("Fewer cells than output fields at row " + rowNo); 
        runDatas.add(runData);
      }
      RunDataList runDataList = new RunDataList();
      runDataList.setValues(runDatas);
      output.setElement(ROWS, runDataList);
    }
    finally
    {
      workbook.close();
    }
  }

  private RunElement cellValue(Cell cell, FieldType type)
    throws Exception
  {
    CellType cellType = cell.getCellType();            
    // Blank, error and formula cells give no value; formulas are not evaluated, so even one with a
    // cached result counts as empty.
    if (cellType == CellType.BLANK || cellType == CellType._NONE || cellType == CellType.ERROR ||
      cellType == CellType.FORMULA)
      return null;
    
    switch (type)
    {
    case TEXT:
      switch (cellType)
      {
      // Double.toString always adds a fraction, so a cell holding 42 becomes the text 42.0.
      case NUMERIC: return new RunText(Double.toString(cell.getNumericCellValue()));
      case BOOLEAN: return new RunText(Boolean.toString(cell.getBooleanCellValue()));
      default: return new RunText(cell.getStringCellValue());
      }

    case INTEGER:
      switch (cellType)
      {
      // The cast truncates toward zero: 2.9 becomes 2 and -2.9 becomes -2.
      case NUMERIC: return new RunInteger((long)cell.getNumericCellValue());
      case BOOLEAN: return new RunInteger(cell.getBooleanCellValue() ? 1L : 0L);
      default:
        {
          RunInteger element = new RunInteger();
          String str = cell.getStringCellValue();
          if (!element.addValueFromString(str))
            throw new Exception("Invalid INTEGER '" + str + "'");
          return element;
        }
      }
      
    case DECIMAL:
      switch (cellType)
      {
      case NUMERIC: return new RunDecimal(cell.getNumericCellValue());
      case BOOLEAN: return new RunDecimal(cell.getBooleanCellValue() ? 1.0 : 0.0);
      default:
        {
          RunDecimal element = new RunDecimal();
          String str = cell.getStringCellValue();
          if (!element.addValueFromString(str))
            throw new Exception("Invalid DECIMAL '" + str + "'");
          return element;
        }
      }

    case DATE_TIME:
      switch (cellType)
      {
      // Numeric cells are refused, including cells formatted as dates, which Excel stores as
      // numbers; only text that RunDateTime can parse is accepted.
      case NUMERIC: throw new Exception("Invalid DATE_TIME '" + cell.getNumericCellValue() + "'");
      case BOOLEAN: throw new Exception("Invalid DATE_TIME '" + cell.getBooleanCellValue() + "'");
      default:
        {
          RunDateTime element = new RunDateTime();
          String str = cell.getStringCellValue();
          if (!element.addValueFromString(str))
            throw new Exception("Invalid date/time '" + str + "'");
          return element;
        }
      }           
      
    case BOOLEAN:
      switch (cellType)
      {
      case NUMERIC:
        // Only exactly 0 and 1 are accepted, so 0.5 or 2 fails.
        double value = cell.getNumericCellValue();
        if (value == 0)
          return new RunBoolean(false);
        if (value == 1)
          return new RunBoolean(true);
        throw new Exception("Invalid BOOLEAN '" + value + "'");

      case BOOLEAN: return new RunBoolean(cell.getBooleanCellValue());

      default:
        {
          // The text is lowercased first, so TRUE, True, Y and N are accepted as well.
          String str = cell.getStringCellValue().toLowerCase();
          if (str.equals("true") || str.equals("1") || str.equals("1.0") || str.equals("y"))
            return new RunBoolean(true);
          else if (str.equals("false") || str.equals("0") || str.equals("0.0") || str.equals("n"))
            return new RunBoolean(false);
          else
            throw new Exception("Invalid BOOLEAN '" + str + "'");
        }
      }

    case BINARY:
      switch (cellType)
      {
      case NUMERIC: throw new Exception("Invalid BINARY '" + cell.getNumericCellValue() + "'");
      case BOOLEAN: throw new Exception("Invalid BINARY '" + cell.getBooleanCellValue() + "'");
      default: return new RunBinary(parseBase64(cell.getStringCellValue()));
      }
    }
    // Reached only for a field type that no case above handles; the caller then treats the field
    // as not set.
    return null;
  }

  /**
   * Decodes standard base64 and rejects input whose padding-free re-encoding of the decoded bytes
   * is not a prefix of it. Padded input passes because the re-encoding only lacks the trailing
   * equals signs: QQ== decodes to one byte whose unpadded form QQ prefixes QQ==. Decoder failures
   * are reported with the same message as a failed prefix check.
   */
  public static byte[] parseBase64(String str)
    throws IllegalArgumentException
  {
    try
    {
      final byte[] bin = base64Decoder.decode(str);
      if (!str.startsWith(base64Encoder.encodeToString(bin)))
        throw new IllegalArgumentException("Invalid base64");

      return bin;
    }
    catch (IllegalArgumentException iae)
    {
      throw new IllegalArgumentException("Invalid base64");
    }
  }

}
