/*
 * End-to-end tests for PredictAverage.main: two run it in-process on road-fines resource CSVs or
 * on BPI12 CSVs written to a temp folder, and compare every output line. Two others start it in a
 * child JVM to check the usage text, exit code 255 and the overwrite prompt. Each test writes its
 * output to out.csv inside a fresh temporary directory.
 */
package test.csvbasedprediction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PredictAverageTest {
	/**
	 * Relative paths, so they resolve against the working directory the tests run from.
	 */
	private static final String TRAINING = "src/test/resources/road_fines_training.csv";
	private static final String TEST = "src/test/resources/road_fines_test.csv";

	/**
	 * JUnit injects a new empty directory for each test, so out.csv never exists before a test
	 * creates it.
	 */
	@TempDir
	Path dir;

	/**
	 * The sample rows hold a quoted separator, a training row with the same time as a test row
	 * (11:00), a training case that completes twice (A1) and a test row after its case's last
	 * completion (row 5).
	 */
	@Test
	public void predictsRoadFines() throws Exception {
		Path out = dir.resolve("out.csv");
		PredictAverage.main(new String[] {TRAINING, TEST, out.toString(), "ROAD_FINES"});
		// The expectations show the current average as NaN with estimate -1.0 before any training
		// case has finished. Otherwise the estimate is the average less time since start: row 3
		// gives 60 - 15 = 45, and row 5 gives 0.0, not 60 - 180.
		assertEquals(Arrays.asList(
				"Index,Case ID,Activity,Resource,Complete Timestamp,Time Since Case Start (sec),"
						+ "Actual remaining time (sec),Current Average (sec),Estimated Time (sec)",
				"1,T1,Create Fine,\"537, Office\",01-01-2006 09:00:00.000,0.0,150.0,NaN,-1.0",
				"2,T2,Create Fine,537,01-01-2006 10:45:00.000,0.0,-1.0,30.0,30.0",
				"3,T2,Send Fine,537,01-01-2006 11:00:00.000,15.0,-1.0,60.0,45.0",
				"4,T1,Payment,537,01-01-2006 11:30:00.000,150.0,0.0,60.0,0",
				"5,T1,Add penalty,537,01-01-2006 12:00:00.000,180.0,-1.0,60.0,0.0",
				"6,T3,Create Fine,550,01-01-2006 12:20:00.000,0.0,10.0,75.0,75.0",
				"7,T3,Payment,550,01-01-2006 12:30:00.000,10.0,0.0,75.0,0"),
				Files.readAllLines(out));
	}

	/** A_DECLINED only completes a case with lifecycle COMPLETE. */
	@Test
	public void predictsBpi12() throws Exception {
		// B1's A_DECLINED SCHEDULE row at 10:10 must not end the case, so the only training
		// duration is 10:00 to 10:20.
		String header = "Index,Case ID,Resource,Amount,Activity,Lifecycle,Timestamp\n";
		Path training = Files.writeString(dir.resolve("training.csv"), header
				+ "1,B1,112,500,A_SUBMITTED,COMPLETE,01-02-2012 10:00:00.000\n"
				+ "2,B1,112,500,A_DECLINED,SCHEDULE,01-02-2012 10:10:00.000\n"
				+ "3,B1,112,500,A_DECLINED,COMPLETE,01-02-2012 10:20:00.000\n");
		Path test = Files.writeString(dir.resolve("test.csv"), header
				+ "1,C1,112,700,A_SUBMITTED,COMPLETE,01-02-2012 10:00:00.000\n"
				+ "2,C1,112,700,W_Valideren aanvraag,SCHEDULE,01-02-2012 10:15:00.000\n"
				+ "3,C1,112,700,W_Valideren aanvraag,COMPLETE,01-02-2012 10:30:00.000\n");
		Path out = dir.resolve("out.csv");
		PredictAverage.main(new String[] {training.toString(), test.toString(), out.toString(), "BPI12"});
		List<String> lines = Files.readAllLines(out);
		// subList(1, ...) skips the header line, so only the three data rows are compared.
		assertEquals(Arrays.asList(
				"1,C1,112,700,A_SUBMITTED,COMPLETE,01-02-2012 10:00:00.000,0.0,30.0,NaN,-1.0",
				"2,C1,112,700,W_Valideren aanvraag,SCHEDULE,01-02-2012 10:15:00.000,15.0,15.0,NaN,-1.0",
				"3,C1,112,700,W_Valideren aanvraag,COMPLETE,01-02-2012 10:30:00.000,30.0,0.0,20.0,0"),
				lines.subList(1, lines.size()));
	}

	@Test
	public void printsUsageOnBadArguments() throws Exception {
		Path out = dir.resolve("out.csv");
		// One call lacks the dataset argument and the other names an unknown dataset; both must
		// print usage and exit 255.
		for (String[] args : new String[][] {{TRAINING, TEST, out.toString()},
				{TRAINING, TEST, out.toString(), "UNKNOWN"}}) {
			String printed = runMain(255, "", args);
			assertTrue(printed.startsWith("This tool requires four parameters"), printed);
			assertTrue(printed.contains("[ROAD_FINES, BPI12]"), printed);
			assertFalse(Files.exists(out));
		}
	}

	@Test
	public void overwritesOnlyAfterYes() throws Exception {
		Path out = Files.writeString(dir.resolve("out.csv"), "old\n");
		String[] args = {TRAINING, TEST, out.toString(), "ROAD_FINES"};
		// Answering "n" must exit 255 and keep the old content. "Y" must exit 0 and write the
		// header plus seven rows.
		runMain(255, "n\n", args);
		assertEquals("old\n", Files.readString(out));
		runMain(0, "Y\n", args);
		assertEquals(8, Files.readAllLines(out).size());
	}

	/** Runs the main class in a child JVM, since the usage and a refusal call System.exit. */
	private static String runMain(int expectedExit, String answer, String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), PredictAverage.class.getName()));
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout lets one stream capture everything the tool prints.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Closing stdin after writing the answer gives the child end of input if it reads further.
		try (OutputStream input = process.getOutputStream()) {
			input.write(answer.getBytes());
		}
		// Output is drained before waitFor so a full pipe cannot block the child.
		String printed = new String(process.getInputStream().readAllBytes());
		assertEquals(expectedExit, process.waitFor(), printed);
		return printed;
	}
}
