package usi.instrumentation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

/**
 * Turns agent arguments of the form "/key=value /option" into static fields of Settings,
 * EpisodeTracker and Profiler.
 */
public class InputParser {
	
	/** 
	 * variable which tells us if profiler.outputTraceFile fileName has been initialized
	 * this is used for setting up sampling, flyby and GC trace outputs requested after it
	 */
	private static boolean outputTraceFileNameSetupPassed = false; 
	
	/**
	 * Unknown names raise InvalidInputArgument carrying index instead of the
	 * IllegalArgumentException valueOf would give.
	 */
	public static InputKeywords parse(String input, String index) throws InvalidInputArgument {
		for( InputKeywords current : InputKeywords.values()) {
			if (current.toString().equals(input)) {
				return current;
			}
		}
		throw new InvalidInputArgument(index);
	}
	
	
	/** initializes agent's variables from a keyword given with a value */
	private static void setSettingsVariable(InputKeywords currentKeyword, String commandValue) 
	throws NullPointerException, IOException, NumberFormatException {

		switch(currentKeyword) {
		
		case filterThreshold :
			// A non-numeric value throws NumberFormatException out of parseInput; the same holds
			// for every numeric key below.
			EpisodeTracker.filterThreshold = Long.valueOf(commandValue);
			break;
		case addLongEventDumps :
			Settings.longLatencyThreshold = Long.valueOf(commandValue);
			EpisodeTracker.longLatencyThreshold = Long.valueOf(commandValue);
			break;
		case outputTraceDirectory :
			// once that the outputTraceDirectory has been initialized
			// field "outputTraceFileNameSetupPassed" is set to "true" 
			outputTraceFileNameSetupPassed = true;
			// OUTPUT TRACE
			Settings.outputLiLaTraceFile = FileNames.getFullTraceOutputName(commandValue, Settings.dateandtime);
			// FileOutputStream truncates an existing trace and throws an IOException if the
			// directory does not exist.
			Profiler.outputTraceFileHandler = new FileOutputStream(new File(Settings.outputLiLaTraceFile));
			// java thread sampling tree
			if( EpisodeTracker.samplingInternal ) {
				// Side files are opened here only if their java* option came earlier; otherwise
				// that option opens them once outputTraceFileNameSetupPassed is set. The last 10
				// characters are cut before the suffix, so "dir/trace0123456789" gives
				// "dir/tracesamplingOutput.txt".
				Profiler.outputTraceSamplingFileHandler = new FileOutputStream( new File( 
						Settings.outputLiLaTraceFile.substring(0, Settings.outputLiLaTraceFile.length() - 10 /* as the trace file ends with .lilatrc*/ ) + "samplingOutput.txt"));
			}
			// flyby trace
			if ( EpisodeTracker.flybyInternal ) {
				Profiler.outputTraceFlybySamplingFileHandler = new FileOutputStream( new File( 
						Settings.outputLiLaTraceFile.substring(0, Settings.outputLiLaTraceFile.length() - 10 /* as the trace file ends with .lilatrc*/ ) + "flybySamplingOutput.txt"));				
			}
			// output trace considering gc's
			if ( EpisodeTracker.GCInternal ) {
				Profiler.outputTraceGCFileHandler = new FileOutputStream( new File( 
						Settings.outputLiLaTraceFile.substring(0, Settings.outputLiLaTraceFile.length() - 10 /* as the trace file ends with .lilatrc*/ ) + "GCOutput.txt"));							
			}
			// settings for EpisodeTracker
			EpisodeTracker.outputLiLaTrace = Settings.outputOnlyFileName;
			EpisodeTracker.outputTraceDirectory = commandValue;
			// Only "/" is checked, so a directory ending in a backslash still gets "/" appended.
			if( !EpisodeTracker.outputTraceDirectory.endsWith("/") ) {
				EpisodeTracker.outputTraceDirectory += "/";
			}
			break;
		case classCache :
			Settings.classFile = commandValue;
			EpisodeTracker.classCacheFile = commandValue;
			break;
		case text : 
			Settings.text = commandValue;
			break;
		case samplingMaxStackDepth :
			// "ALL" leaves stackDepth at its current value.
			if (commandValue.equals("ALL")) {
				/* don't need to set anything here */ 
			} else {
				EpisodeTracker.stackDepth = Integer.valueOf(commandValue);
			}
			break;
		case samplingRate :
			Settings.samplingRatio = Integer.valueOf(commandValue);
			EpisodeTracker.samplingRatio = Settings.samplingRatio;
			break;
		case userName :
			Settings.userName = commandValue;
			EpisodeTracker.userName = commandValue;
			break;
		case password :
			Settings.password = commandValue;
			EpisodeTracker.password = commandValue;
			break;
		case server :
			Settings.server = commandValue;
			EpisodeTracker.server = commandValue;
			break;
		case remoteTraceDirectory :
			EpisodeTracker.remoteTraceDirectory = commandValue;
			break;
		/*
		 * creates a single file with all instrumented classes 
		 */
		case listCachedClasses :
			Settings.parseOutputFile = true;
			Settings.parseOutputFileName = commandValue;
			break;
			
		case instrumentClassesOnPath :
			Settings.CLASSPATH = commandValue;
			Settings.instrumentClassesOnPath = true;					
			break;
		case flybyDelay :
			Settings.flybyDelay = Integer.valueOf(commandValue);
			EpisodeTracker.delayMs = Integer.valueOf(commandValue);
			break;
		case flybyBufferSize :
			Settings.flybyBufferSize = Integer.valueOf(commandValue);
			EpisodeTracker.bufferSize = Integer.valueOf(commandValue);
			break;
		// Option-only keywords given with a value, such as "help=1", fall here and are ignored.
		default:
			break;
			
		}
	}
	
	
	/** initializes agent's variables from a keyword given without a value */
	private static void setOptionVariable(InputKeywords currentKeyword) throws IOException {
		
		switch(currentKeyword) {
		
		case excludeListeners :
			Settings.excludeListener = true;
			break;
		case excludeNatives :
			Settings.excludeNative = true;
			break;
		case excludePaints :
			Settings.excludePaint = true;
			break;
		/*
		 * Turns the decision cache off
		 */
		case excludeDecisionCache :
			Settings.decisionCache = false;
			break;
		case forceClassCacheRewrite :
			Settings.forceSelected = true;
			break;
		/*
		 * Sets whether EpisodeTracker file should check if cached classes have the same version or not
		 */
		case classCheck :
			Settings.classVersionCheckSelected = true;
			break;
		case createRemoteTraceDirectory :
			EpisodeTracker.createDirectory = 1L;
			break;
		case uploadParentship :
			Settings.uploadParentship = true;
			EpisodeTracker.uploadParentship = 1L;
			break;
		case enablePerfmon2 :
			EpisodeTracker.perfmon2Enabled = true;
			break;
		case enablePerfCounter :
			EpisodeTracker.perfcounterEnabled = true;
			break;
		/* 
		 * prints all profiler command line options related to LILA
		 */
		case help :
			Message.help();
			break;
		/*	
		* turns on debugging messages related to costs of LiLa agent JVMTI functions
		*/
		case printLiLaCosts :
			EpisodeTracker.printLiLaCosts = true;
			Settings.printLiLaCosts = true;
			break;
		case printLiLaCostsInDetails :
			Settings.printLiLaCostsInDetails = true;
			break;
		// Covers javaGC given after outputTraceDirectory; the reverse order is handled in
		// setSettingsVariable.
		case javaGC :
			EpisodeTracker.GCInternal = true;
			// if the output trace file has been alrady created let's setup the FileOutputStream
			// once that the outputTraceDirectory has been initialized
			if( outputTraceFileNameSetupPassed ) {
				// output trace considering gc's
				Profiler.outputTraceGCFileHandler = 
						new FileOutputStream( new File( 
								Settings.outputLiLaTraceFile.substring(0, Settings.outputLiLaTraceFile.length() - 10 /* as the trace file ends with .lilatrc*/ ) + "GCOutput.txt"));			
			}
			break;
		case javaSampling :
			EpisodeTracker.samplingInternal = true;
			// if the output trace file has been already created let's setup the FileOutputStream
			if( outputTraceFileNameSetupPassed ) {
				// java thread sampling tree
				Profiler.outputTraceSamplingFileHandler = 
						new FileOutputStream( new File( 
								Settings.outputLiLaTraceFile.substring(0, Settings.outputLiLaTraceFile.length() - 10 /* as the trace file ends with .lilatrc*/ ) + "samplingOutput.txt"));				
			}
			break;
		case javaFlyby :
			EpisodeTracker.flybyInternal = true;
			// if the output trace file has been already created let's setup the FileOutputStream
			if( outputTraceFileNameSetupPassed ) {
				// flyby trace
				Profiler.outputTraceFlybySamplingFileHandler =
						new FileOutputStream( new File( 
								Settings.outputLiLaTraceFile.substring(0, Settings.outputLiLaTraceFile.length() - 10 /* as the trace file ends with .lilatrc*/ ) + "flybySamplingOutput.txt"));
			}
			break;
		case javaWriter :
			EpisodeTracker.writerInternal = true;
			break;
		// Value keywords given bare, such as "filterThreshold", fall here and are ignored.
		default: 
			break;
		}
	}	
	
	
	/**
	 * Returns a string representation of the configuration file
	 * @return configuration file as string 
	 */
	private static String loadFromConfigurationFile() {
		BufferedReader reader;
		
		String returnLine = "";
		String line;
		
		try {
			// Resolved against the JVM's working directory.
			reader = new BufferedReader(new FileReader(new File("./LiLaConfiguration-4.txt")));
			
			while ( (line = reader.readLine()) != null ) {
				// All spaces and tabs are dropped, so configured values cannot contain them.
				line = line.replaceAll(" ", "");
				line = line.replaceAll("\t", "");
				// Lines are joined with a space, so "/a=1" and "/b" become " /a=1 /b " and split
				// like command-line arguments.
				returnLine += line + " ";
			}
			reader.close();
			return returnLine;
		} catch (IOException ex) {
			
			System.out.println("Couldn't find configuration file with LiLa parameters"+"\n"+
					"Please put \"LiLaConfiguration-4.txt\" in the same diretory where profiler runs from!"+"\n");
			// Any IOException, including a read error after opening, ends the JVM with -1.
			System.exit(-1);
			return null;
		}
	}
	
	public static void parseInput(String agentArgs) 
	throws InvalidInputArgument, IOException, NumberFormatException {
		
		InputKeywords currentKeyword;
		
		String command = "";
		String commandValue = null;
		
		// command line parameters
		String[] argument = (" " + agentArgs).split(" /");
		
		/* LiLa Configuration File */
		for ( String cur : argument ) {
			// Only the local copy is stripped; the array keeps its original entries.
			cur = cur.replaceAll(" ", "");
			cur = cur.replaceAll("\t", "");
			
			if ( cur.equals("useLiLaConfigurationFile") ) {
				// The leading space makes the first "/key" split too: " /a=1 /b" gives ["", "a=1",
				// "b"], and the empty first entry is skipped below. A null agentArgs becomes "
				// null" and is rejected as an unknown keyword.
				argument = (" " + loadFromConfigurationFile()).split(" /");
				System.out.println("Parameters from the configuration file are used" + "\n" + 
						"Parameters given at the command line will be ignored!"+"\n");
				break;
			}
		}
		
		for(int i = 0; i < argument.length; i++) {
			
			if (argument[i] != null) {
				argument[i] = argument[i].trim(); 
				argument[i] = argument[i].replaceAll("\t", "");
			} else {
				continue;
			}
			
			if ( argument[i].equals("" ) ) {
				continue;
			}

			// split "command=value"; a command without "=" is an option
			if ( argument[i].indexOf('=') == -1 ) {
				command = argument[i];
				commandValue = null;
			} else {
				// Splits at the first '=', so a value may contain '='; "key=" yields an empty
				// value, not an option.
				command = argument[i].substring(0, argument[i].indexOf('='));
				commandValue = argument[i].substring(argument[i].indexOf('=') + 1);
			}
			
			// argument[0] is the empty piece before the first " /", so i is already the position.
			currentKeyword = parse(command, String.valueOf(i));
			if( commandValue != null ) {
				setSettingsVariable(currentKeyword, commandValue);
			} else {
				setOptionVariable(currentKeyword);
			}	
		}
	}
	
	/** returns true if incompatible inputs were passed as inputs to the agent, otherwise returns false*/
	public static boolean hasInputCollisions() {
		
		// True when classCache is combined with listCachedClasses or instrumentClassesOnPath.
		if (
				   ( Settings.classFile != null && Settings.parseOutputFile)
				|| ( Settings.classFile != null && Settings.instrumentClassesOnPath)
				|| ( Settings.classFile != null && Settings.instrumentClassesOnPath)
				
			) {
			return true;
		}
		return false;
	}


}
