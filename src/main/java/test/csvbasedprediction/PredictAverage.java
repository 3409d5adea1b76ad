/*
 * Predicts remaining time from the mean duration of training cases completed so far. Each training
 * row records its case's first seen time, and each completing training row adds that case's
 * start-to-completion time to the running sum and count, replacing any earlier completion of the
 * same case id. For every test row, the mean and an estimate are appended after the base columns;
 * the estimate is the mean minus the elapsed time, not below zero. It is -1 while no training case
 * has completed and 0 when the row itself completes its case.
 */
package test.csvbasedprediction;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Prediction based on the average over past completed cases.
 * 
 * @see AbstractPredictionAlgorithm
 */
public class PredictAverage extends AbstractPredictionAlgorithm {

	
	public PredictAverage(String[] args) {
		super(args);
	}
	
	/**
	 * Main method
	 * 
	 * @param args
	 * @throws IOException 
	 * @throws ParseException 
	 */
	public static void main(String[] args) throws IOException, ParseException {
		new PredictAverage(args).run();
	}

	/**
	 * Running total in milliseconds and the number of distinct completed training case ids; while
	 * count is 0 the printed average is NaN (0/0.0).
	 */
	private long sum = 0, count = 0;
	private Map<String, Date> trainCase2Start = new HashMap<String, Date>(),
			trainCase2End = new HashMap<String, Date>();

	@Override
	protected void writeEvent_noLineBreak(PrintWriter outputFileWriter, String testEventLine,
			String[] testEventTokenized) {
		super.writeEvent_noLineBreak(outputFileWriter, testEventLine, testEventTokenized);
		outputFileWriter.print(InputFileAssumptions.SEPARATOR);
		outputFileWriter.print(sum/(double)count/60000.);
		outputFileWriter.print(InputFileAssumptions.SEPARATOR);
		if(isComplete(testEventTokenized))
			outputFileWriter.print(0);
		else{
			// Example: a mean of 1800000 ms and 600000 ms elapsed give (1800000 - 600000)/60000 =
			// 20.0.
			double remaining =((sum/(double)count)-getCurrentTestEventDuration())/60000;
			outputFileWriter.print(count==0?-1:(remaining<0?0:remaining));
		}
		
	}
	@Override
	protected void writeHeader_noLineBreak(PrintWriter outputFileWriter, String testFileHeader) {
		super.writeHeader_noLineBreak(outputFileWriter, testFileHeader);
		outputFileWriter.print(InputFileAssumptions.SEPARATOR);
		outputFileWriter.print("Current Average (sec)");
		outputFileWriter.print(InputFileAssumptions.SEPARATOR);
		outputFileWriter.print("Estimated Time (sec)");
	}
	@Override
	protected void updateEventTrainingSet(String[] tokenizedLine,
			Date eventTime) {
		trainCase2Start.putIfAbsent(tokenizedLine[assumptions.caseIdColumn()], eventTime);
	}
	
	@Override
	protected void updateCompletedCases(String[] tokenizedLine,
			Date eventTime) {
		// The start is always present, because run calls updateEventTrainingSet for this same row
		// first.
		Date caseStart = trainCase2Start.get(tokenizedLine[assumptions.caseIdColumn()]);
		if(trainCase2End.containsKey(tokenizedLine[assumptions.caseIdColumn()])){
			//we remove the old contribution for duplicated IDs
			
			sum -= trainCase2End.get(tokenizedLine[assumptions.caseIdColumn()])
					.getTime()-caseStart.getTime();
			// Example: a case that started at 10:00 and completed at 10:20, then completed again
			// at 10:50, loses its 20 minutes and gains 50, while count stays the same.
			--count;
		}
		trainCase2End.put(tokenizedLine[assumptions.caseIdColumn()], eventTime);
		sum += eventTime.getTime()-caseStart.getTime();
		++count;
	}

}
