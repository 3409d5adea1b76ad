/*
 * Replays a test event log against a training event log in timestamp order and writes each test
 * row to an output CSV with extra columns. Before the main pass, the test file is scanned once to
 * record each case's first event time and its last completing event time. The main pass then reads
 * test rows one by one. Before writing each row, it feeds every training row whose timestamp is
 * not after that test row to the subclass hooks: updateEventTrainingSet for each row, and
 * updateCompletedCases as well for completing rows. Subclasses extend the header and row writers
 * to append their prediction columns.
 */
package test.csvbasedprediction;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Performs the overall test loop, and offers several methods that can be used
 * by subclasses.
 */
public abstract class AbstractPredictionAlgorithm{
	/**
	 * Chosen from the fourth argument; it supplies the case-id column, the timestamp column and
	 * the completion test used by every pass.
	 */
	protected final InputFileAssumptions assumptions;
	//splits on separators that are not inside double quotes
	private final String SPLITTER =
		InputFileAssumptions.SEPARATOR+"(?=([^\\\"]*\\\"[^\\\"]*\\\")*[^\\\"]*$)";
	private final File training, test, testOut;
	/**
	 * Filled only by preAnalyzeTestFile: the first event time per test case id, and the time of
	 * the last completing event per test case id.
	 */
	private Map<String, Date> testCase2Start = new HashMap<String, Date>(),
			testCase2End = new HashMap<String, Date>();
	
	/**
	 * State of the test row being processed, in milliseconds: set by updateEventTestSet before the
	 * catch-up loop and read when that row is written, so it always refers to the most recent test
	 * row.
	 */
	private transient long currentTestEventDuration, currentTestEventRemaining;
	
	/**
	 * Expects the training file, test file, output file and dataset name; any mismatch ends the
	 * process through printExitMessage, so later lines never see a null assumptions value.
	 */
	public AbstractPredictionAlgorithm(String[] args){
		if(args.length != 4)
			printExitMessage();
		InputFileAssumptions parsed = null;
		try {
			// valueOf matches constant names exactly, so a name in different case is rejected with
			// IllegalArgumentException.
			parsed=InputFileAssumptions.valueOf(InputFileAssumptions.class,args[3]);
		} catch (IllegalArgumentException e) {
			printExitMessage();
		}
		assumptions=parsed;
		if(assumptions == null)
			printExitMessage();
		training = new File(args[0]);
		test = new File(args[1]);
		testOut = new File(args[2]);
		// An existing output file is only kept if the user declines at the prompt; otherwise run
		// truncates it.
		if(testOut.exists())
			confirmOverwrite(testOut);
	}
	private static void printExitMessage(){
		System.out.println("This tool requires four parameters (in that order):");
		System.out.println("1) The name of the training CSV file");
		System.out.println("2) The name of the test CSV file");
		System.out.println("3) The name of the output CSV file");
		System.out.print("4) The name of the dataset used: ");
		System.out.println(Arrays.toString(InputFileAssumptions.values()));
		System.out.println("Parameter 4 is used for hardcoded assumptions on the column indices ");
		System.out.println("and the identification of completed cases.");
		System.exit(-1);
		
	}
	private static void confirmOverwrite(File outputFile){
		if(outputFile.exists()){
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			System.out.print("CSV file "+outputFile.getName()+" already exist. Overwrite? (Y/N)");
			try {
				String answer = br.readLine();
				// Only y or Y continues; any other answer, or end of input, exits with -1.
				if(answer == null || !answer.equalsIgnoreCase("y"))
					System.exit(-1);
			} catch (IOException e) {
				System.out.println("Failed to read input.");
				System.exit(-1);
			}
			System.out.println();
		}
	}
	private void preAnalyzeTestFile() throws IOException, ParseException{
		BufferedReader brTest = new BufferedReader(new FileReader(test),1<<20);
		String testLine = brTest.readLine();//ignore header
		String[] lineTest;
		Date testEventTime;
		try {
			while((testLine = brTest.readLine()) != null){
				lineTest = split(testLine);
				testEventTime=InputFileAssumptions.FORMAT.parse(lineTest[assumptions.timestampColumn()]);
				// putIfAbsent keeps the first row seen per case, while put on completion keeps the
				// last completing row, so a case completed twice ends at its later completion.
				testCase2Start.putIfAbsent(lineTest[assumptions.caseIdColumn()],testEventTime);
				if(isComplete(lineTest)){
					testCase2End.put(lineTest[assumptions.caseIdColumn()], testEventTime);
				}
			}
		} finally {
			brTest.close();
		}
		
	}
	/**
	 * preAnalyzeTestFile must run first, because updateEventTestSet looks up every test case id in
	 * the start map.
	 */
	public void run() throws IOException, ParseException {
		System.out.println("Preprocessing test file");
		preAnalyzeTestFile();
		System.out.println("Predicting...");
		BufferedReader brTrain = new BufferedReader(new FileReader(training),1<<20);
		BufferedReader brTest = new BufferedReader(new FileReader(test),1<<20);
		PrintWriter writer=null;
		Date eventTime,testEventTime;
		try {
			writer = new PrintWriter(new BufferedOutputStream( new FileOutputStream(testOut)));
			String testLine, trainLine; 
			String[] lineTrain,lineTest;
			trainLine = brTrain.readLine();//ignore header
			testLine = brTest.readLine();//ignore header
			writeHeader_noLineBreak(writer,testLine);
			writer.println();
			// The first training data row is read ahead. A row that stops the catch-up loop stays
			// in trainLine and is applied for a later test event, so the merge relies on training
			// rows being in timestamp order.
			trainLine = brTrain.readLine(); 
			
			while((testLine = brTest.readLine())!= null){
				lineTest = split(testLine);
				testEventTime=InputFileAssumptions.FORMAT.parse(lineTest[assumptions.timestampColumn()]);
				updateEventTestSet(lineTest,testEventTime);
				while(trainLine != null){//catch up
					lineTrain = split(trainLine);
					eventTime = InputFileAssumptions.FORMAT.parse(lineTrain[assumptions.timestampColumn()]);
					// Strictly after: training rows with the same timestamp as the test row are
					// applied before that row is written.
					if(eventTime.after(testEventTime))
						break;
					// Called before updateCompletedCases for the same row, so a subclass has seen
					// the case start before its completion.
					updateEventTrainingSet(lineTrain,eventTime);
					if(isComplete(lineTrain)){
						updateCompletedCases(lineTrain,eventTime);
					}
					trainLine = brTrain.readLine();
				}
				writeEvent_noLineBreak(writer,testLine,lineTest);
				writer.println();
			}
		}finally{
			brTrain.close();
			brTest.close();
			// writer is null if opening the output file failed.
			if(writer != null)
				writer.close();
		}
	}

	protected boolean isComplete(String[] tokenizedLine) {
		return assumptions.isComplete(tokenizedLine);
	}
	
	protected String[] split(String lineToSplit){
		// The lookahead only matches separators followed by an even number of quotes up to the end
		// of the line, that is, separators outside quoted fields: a,"b,c",d yields a, b,c and d
		// once the quotes are stripped.
		String[] tokens =lineToSplit.split(SPLITTER);
		for (int i = 0; i < tokens.length; i++) {
			if(tokens[i].startsWith("\"") && tokens[i].endsWith("\""))
				tokens[i] = tokens[i].substring(1, tokens[i].length()-1);
		}
		return tokens;
	}
	
	protected void writeEvent_noLineBreak(PrintWriter outputFileWriter, String testEventLine,
			String[] testEventTokenized) {
		outputFileWriter.print(testEventLine);
		outputFileWriter.print(InputFileAssumptions.SEPARATOR);
		// Both values are milliseconds divided by 60000; a remaining time of -1 is written as -1
		// instead of being scaled.
		outputFileWriter.print(currentTestEventDuration/60000.);
		outputFileWriter.print(InputFileAssumptions.SEPARATOR);
		outputFileWriter.print(currentTestEventRemaining<0?-1:currentTestEventRemaining/60000.);
	}
	protected void writeHeader_noLineBreak(PrintWriter outputFileWriter,
			String testFileHeader) {
			outputFileWriter.print(testFileHeader);
			outputFileWriter.print(InputFileAssumptions.SEPARATOR);
			outputFileWriter.print("Time Since Case Start (sec)");
			outputFileWriter.print(InputFileAssumptions.SEPARATOR);
			outputFileWriter.print("Actual remaining time (sec)");
	}

	protected void updateEventTestSet(String[] tokenizedLine, Date eventTime) {
		Date caseStart =testCase2Start.get(tokenizedLine[assumptions.caseIdColumn()]);
		// Example: a case started at 10:00, an event at 10:05 and a recorded completion at 10:20
		// give 300000 ms elapsed and 900000 ms remaining, written as 5.0 and 15.0.
		currentTestEventDuration = eventTime.getTime() - caseStart.getTime();
		
		if(testCase2End.containsKey(tokenizedLine[assumptions.caseIdColumn()])){
			currentTestEventRemaining = testCase2End.get(tokenizedLine[assumptions.caseIdColumn()]).getTime() -
					eventTime.getTime();
			// Negative when this test row comes after the case's last completing row; cases with
			// no completing row also get -1.
			if(currentTestEventRemaining<0){//test case was a prefix of a complete trace
				currentTestEventRemaining=-1;
			}
		}else
			currentTestEventRemaining=-1;
	}
	

	protected long getCurrentTestEventDuration() {
		return currentTestEventDuration;
	}

	protected long getCurrentTestEventRemaining() {
		return currentTestEventRemaining;
	}

	protected abstract void updateEventTrainingSet(String[] tokenizedLine, Date eventTime);

	protected abstract void updateCompletedCases(String[] tokenizedLine,
			Date eventTime);

}
