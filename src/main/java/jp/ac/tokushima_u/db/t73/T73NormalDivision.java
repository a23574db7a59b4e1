/*
 * Reads normal divisions from the rows of the divisions sheet and writes them back, through the
 * realm's shared makeList and makeSheet.
 */
package jp.ac.tokushima_u.db.t73;

import java.util.List;

import jp.ac.tokushima_u.db.utlf.content.UArray;

import org.apache.poi.ss.usermodel.Sheet;

/**
 * A division of the sheet of divisions of @設定.xls.
 */
public class T73NormalDivision extends T73Division {
	T73NormalDivision(List<String> row){
		super(row);
	}

	/** @return the divisions of the sheet's rows */
	public static List<T73NormalDivision> makeDivisionList(UArray rows){
		return makeList(rows, T73NormalDivision::new);
	}

	/** Writes the divisions to the sheet, header first. */
	public static void makeDivisionSheet(T73Workbook book, Sheet sheet, List<T73NormalDivision> divisions){
		makeSheet(book, sheet, divisions);
	}
}
