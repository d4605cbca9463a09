/*
 * Builds a legacy Excel (.xls) workbook from plugin input and returns its bytes. configureIO
 * declares a sheet name, an optional headings list, an auto-resize flag, a generic Inputs field
 * and a binary Xls output. execute reads those values, writes at most one header row, then writes
 * data rows, and makeCell turns each scalar into a cell by field type. Inputs is either a
 * container list, where each record is a row and each data field a column, or a single list of
 * values written into one column.
 */
package com.ralvano.plugin.msdocs.excel;

import com.ralvano.PluginAPI;
import com.ralvano.runtime.service.data.RunBinary;
import com.ralvano.runtime.service.data.RunBoolean;
import com.ralvano.runtime.service.data.RunData;
import com.ralvano.runtime.service.data.RunDataList;
import com.ralvano.runtime.service.data.RunDateTime;
import com.ralvano.runtime.service.data.RunElement;
import com.ralvano.runtime.service.data.RunListElement;
import com.ralvano.runtime.service.data.RunNonListElement;
import com.ralvano.runtime.service.data.RunText;
import com.ralvano.runtime.service.data.RunTextList;
import com.ralvano.schema.data.SlpBoolean;
import com.ralvano.schema.interFace.SlpDataField;
import com.ralvano.schema.interFace.SlpField;
import com.ralvano.schema.interFace.SlpFieldContainer;
import com.ralvano.schemagen.interFace.FieldType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ExcelWrite implements PluginAPI
	{
	
	private static final String SHEET_NAME = "SheetName";
	private static final String HEADINGS = "Headings";
	private static final String AUTORESIZE = "AutoResize";
	private static final String INPUTS = "Inputs";
	private static final String XLS = "Xls";
	
	/**
	 * Shared by every call of makeCell; binary cells get Base64 text without trailing '=' padding.
	 */
	private static Base64.Encoder base64Encoder = Base64.getEncoder().withoutPadding();
	
	
	@Override
	public String getName()
		{
		return "excel:write";
		}
	
	@Override
	public String getDescription()
		{
		return "Write Microsoft Excel";
		}
	
	
	@Override
	public void configureIO(SlpFieldContainer input, SlpFieldContainer output)
		{
		input.getFields().add(SlpField.newInstanceRO(SHEET_NAME, FieldType.TEXT, false, false));
		// Headings is read back in execute as a RunTextList, so it holds several texts.
		input.getFields().add(SlpField.newInstanceRO(HEADINGS, FieldType.TEXT, false, true));
		SlpDataField autoResize = (SlpDataField)SlpField.newInstanceRO(AUTORESIZE, FieldType.BOOLEAN, false, false);
		// execute still treats a missing AutoResize element as false.
		autoResize.setDefaultValue(new SlpBoolean(false));
		input.getFields().add(autoResize);

		// Whether Inputs is a container or a single field is settled at run time, which is why
		// execute inspects getPluginInputContainer.
		input.getFields().add(SlpField.newInstanceGeneric(INPUTS, true));

		output.getFields().add(SlpField.newInstanceRO(XLS, FieldType.BINARY, true, false));
		}
	
	
	@Override
	public void execute(RunData input, RunData output) throws Exception
		{
		RunText sheetNameElem = (RunText)input.getElement(SHEET_NAME);
		RunTextList headingsListElem =(RunTextList)input.getElement(HEADINGS);
		RunBoolean autoResizeElem =(RunBoolean)input.getElement(AUTORESIZE);
		boolean autoResize = (autoResizeElem != null) && autoResizeElem.getValue();

		SlpFieldContainer inputContainer = input.getPluginInputContainer();
		SlpField inputList = inputContainer.getField(INPUTS);
		// In the container case the container's data fields define the columns; otherwise a
		// one-item list holding the single Inputs field gives one column.
		boolean isContainerList = (inputList.getType() == FieldType.CONTAINER);
		List<SlpDataField> dataFields;
		if(isContainerList)
			dataFields = ((SlpFieldContainer)inputList).getDataFields();
		else
			{
			dataFields = new ArrayList<>();
			dataFields.add(inputContainer.getDataField(INPUTS));
			}
		int dataCount = dataFields.size();
		
		
		String[] headingsList = headingsListElem != null ? headingsListElem.getValues() : null;
		// An empty headings array skips this check and later writes no header row, while null
		// headings fall back to field names; for example 3 fields with 2 headings throws.
		if(headingsList != null && headingsList.length != 0 && dataCount != headingsList.length)
			throw new Exception("XLS headings mismatch: " + dataCount + " fields but " + headingsList.length + " headings");



		// Use log4j's simple logger context for Apache POI
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");

		
		Workbook workbook = new HSSFWorkbook();
        
        Sheet sheet = sheetNameElem != null ? workbook.createSheet(sheetNameElem.getValue()) : workbook.createSheet();
        CellStyle columnStyle = workbook.createCellStyle();
        columnStyle.setAlignment(HorizontalAlignment.LEFT);
        // Left alignment is applied only to the columns that will hold data, indexes 0 to
        // dataCount - 1.
        for(int i = 0; i < dataFields.size(); i++) sheet.setDefaultColumnStyle(i, columnStyle);

        Font titleFont = workbook.createFont();
        titleFont.setBold(true);
        titleFont.setUnderline(Font.U_SINGLE);
        CellStyle titleStyle = workbook.createCellStyle();
        titleStyle.setFont(titleFont);

        // Shared row counter; when a header row is written it takes row 0, so data starts at row
        // 1.
        int rowIndex = 0;
        if(headingsList != null)
        	{
        	if(headingsList.length > 0)
        		{
        		Row row = sheet.createRow(rowIndex++);
			    int cellIndex = 0;
			    for(String heading : headingsList)
			    	{
					Cell cell = row.createCell(cellIndex++, CellType.STRING);
					cell.setCellStyle(titleStyle);
					cell.setCellValue(heading);
					}
        		}
        	}
        else
        	{
        	// Without headings the header comes from the container's field names, or the single
        	// label "Element" for a plain value list.
        	Row row = sheet.createRow(rowIndex++);
        	if(isContainerList)
        		{
    		    int cellIndex = 0;
    			for(SlpField field : ((SlpFieldContainer)inputList).getDataFields())
    				{
					Cell cell = row.createCell(cellIndex++, CellType.STRING);
					cell.setCellStyle(titleStyle);
					cell.setCellValue(field.getName());
    				}

        		}
        	else
        		{
        		Cell cell = row.createCell(0, CellType.STRING);
				cell.setCellStyle(titleStyle);
				cell.setCellValue("Element");
        		}
        	}
        
        if(isContainerList)
        	{
        	// Each RunData in the list is one record, and its cells follow dataFields order so
        	// column i lines up with header i.
        	RunData[] inputDatas = ((RunDataList)input.getElement(INPUTS)).getValues();
        	for(RunData inputData : inputDatas)
        		{
		        Row row = sheet.createRow(rowIndex++);
			    int cellIndex = 0;
        		for(SlpDataField dataField : dataFields)
    				{
    				RunElement element = inputData.getElement(dataField.getName());
    				// A missing element still advances cellIndex with a blank cell, so the later
    				// columns stay under their headings.
    				if(element != null)
    					{
        				if(dataField.isList())
        					{
    						Cell cell = row.createCell(cellIndex++, CellType.STRING);
    						// A list field becomes a single string cell holding the list's
    						// toString text.
    						cell.setCellValue(((RunListElement)element).getValuesAsList().toString());
        					}
        				else
        					{
        					makeCell(row, cellIndex++, dataField.getType(), ((RunNonListElement)element).getValue());
        					}
    					}
        			else
        				row.createCell(cellIndex++, CellType.BLANK);
    				}
        		}
        	}
        else
        	{
        	// Plain value list: one row per value in column 0, all typed by the only data field.
        	Object[] values = ((RunListElement)input.getElement(INPUTS)).getValues();
        	for(Object value : values)
        		{
    			Row row = sheet.createRow(rowIndex++);
				makeCell(row, 0, dataFields.get(0).getType(), value);
				}
        	}
        		
    	// Auto-sizing runs after every row exists, because it measures the content already in each
    	// column.
    	if(autoResize)
			for(int i = 0; i < dataFields.size(); i++)
				sheet.autoSizeColumn(i);

		// 50000 is only the starting capacity; the buffer grows as needed.
		ByteArrayOutputStream buf = new ByteArrayOutputStream(50000);
		try
			{
			workbook.write(buf);
			}
		finally
			{
			// Errors from close are swallowed, so a completed write still yields output, and an
			// exception from write still propagates.
			try { workbook.close(); } catch (IOException e) { }
			}
		
		output.setElement(XLS, new RunBinary(buf.toByteArray()));
		}
	
	
	/**
	 * The value is cast to the class its field type implies, so a value of another class throws
	 * ClassCastException and a null value throws NullPointerException. Types with no case of their
	 * own fall through to the text branch.
	 */
	private Cell makeCell(Row row, int cellIndex, FieldType type, Object value)
		{
		Cell cell;
		switch(type)
			{
			case INTEGER:
				cell = row.createCell(cellIndex, CellType.NUMERIC);
				// Long becomes double, so integers above 2^53 lose precision, for example
				// 9007199254740993 is stored as 9007199254740992.
				cell.setCellValue(((Long)value).doubleValue());
				break;
			case DECIMAL:
				cell = row.createCell(cellIndex, CellType.NUMERIC);
				cell.setCellValue(((Double)value).doubleValue());
				break;
			case DATE_TIME:
				cell = row.createCell(cellIndex, CellType.STRING);
				// Date-times are stored as text from RunDateTime rather than as numeric date
				// values, so Excel date formatting does not apply.
				cell.setCellValue(new RunDateTime((LocalDateTime)value).toString());
				break;
			case BOOLEAN:
				cell = row.createCell(cellIndex, CellType.BOOLEAN);
				cell.setCellValue(((Boolean)value).booleanValue());
				break;
			case BINARY:
				cell = row.createCell(cellIndex, CellType.STRING);
				cell.setCellValue(base64Encoder.encodeToString((byte[])value));
				break;
			case TEXT:
			default:
				cell = row.createCell(cellIndex, CellType.STRING);
				cell.setCellValue(value.toString());
				break;
			}
		return cell;
		}
	
	}
