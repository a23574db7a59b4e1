/*
 * Reads and writes the designated folders, each a path in the archive with a display name, as rows
 * of a spreadsheet sheet. makeFolderList skips the header row that makeFoldersSheet writes first,
 * so a list written by one can be read back by the other. The index page lists these folders.
 */
package jp.ac.tokushima_u.db.t73;

import java.util.ArrayList;
import java.util.List;

import jp.ac.tokushima_u.db.utlf.content.UArray;

import org.apache.poi.ss.usermodel.Sheet;

/**
 * A folder of the sheet of designated folders of @設定.xls, listed on the index page.
 */
public class DesignatedFolder {
	private final T73File folder;
	private final String name;

	/**
	 * The first cell is the archive path. A row with only one cell gets an empty name.
	 */
	DesignatedFolder(List<String> row){
		folder = new T73File(row.get(0));
		name = (row.size() > 1) ? row.get(1) : "";
	}

	public T73File getFolder(){ return folder; }
	public String getName(){ return name; }

	/** @return the folders of the sheet's rows */
	public static List<DesignatedFolder> makeFolderList(UArray rows){
		List<DesignatedFolder> list = new ArrayList<>();
		// Starts at 1 to skip the header row.
		for(int i = 1; i < rows.size(); i++) list.add(new DesignatedFolder(rows.get(i).asArray().getTexts()));
		return list;
	}

	/** Writes the folders to the sheet, header first. */
	public static void makeFoldersSheet(T73Workbook book, Sheet sheet, List<DesignatedFolder> folders){
		// Writes the header that makeFolderList skips on reading.
		book.addRow(sheet, "フォルダ", "名称");
		for(DesignatedFolder f : folders) book.addRow(sheet, f.folder.getPath(), f.name);
	}
}
