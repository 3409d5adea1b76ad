package test.csvbasedprediction;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Enum with the different assumptions needed for the different files
 * (column to use, definition of complete case, etc).
 * 
 * @see AbstractPredictionAlgorithm
 */
public enum InputFileAssumptions {
	/**
	 * Files with the road fines dataset
	 */
	ROAD_FINES{

		// A case ends at either of these two activities in column 2, in upper or lower case.
		@Override
		public boolean isComplete(String[] line) {
			if(line[2].equalsIgnoreCase("Send for Credit Collection") ||
					line[2].equalsIgnoreCase("Payment"))
				return true;
			return false;
		}

		// Indices are zero-based positions in the tokens returned by split.
		@Override
		int caseIdColumn() {
			return 1;
		}

		@Override
		int timestampColumn() {
			return 4;
		}
	},
	/**
	 * Files with the BPI12 dataset
	 */
	BPI12{

		@Override
		public boolean isComplete(String[] line) {
			// Needs the lifecycle column 5 to be COMPLETE and the activity in column 4 to be one
			// of the three ending activities.
			if(line[5].equalsIgnoreCase("COMPLETE")&&
					(line[4].equalsIgnoreCase("A_DECLINED") ||
							line[4].equalsIgnoreCase("A_CANCELED") ||
							line[4].equalsIgnoreCase("W_Valideren aanvraag")))
				return true;
			return false;
		}

		@Override
		int caseIdColumn() {
			return 1;
		}

		@Override
		int timestampColumn() {
			return 6;
		}
	};
	
	/**
	 * Shared by every parse. SimpleDateFormat is not thread-safe, so parsing must stay on one
	 * thread. The expected text looks like 01-02-2012 13:05:00.000.
	 */
	public static final DateFormat FORMAT = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS");
	/**
	 * Tokenized line of an event from the input file.
	 * @param line (tokenized) 1 event.
	 * @return true if the event represents the ending of a case
	 */
	abstract boolean isComplete(String[] line);
	/**
	 * Index of the column with the case identifier.
	 */
	abstract int caseIdColumn();
	/**
	 * Index of the column with the timestamp of an event.
	 */
	abstract int timestampColumn();
	/**
	 * Separator used in the CSV files.
	 */
	public static String SEPARATOR = ",";
}
