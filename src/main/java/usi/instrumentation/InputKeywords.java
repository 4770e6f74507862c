/*
 * Names the agent's argument keywords. InputParser.parse matches each incoming command against
 * these constant names exactly, so renaming one changes the accepted command-line spelling.
 */
package usi.instrumentation;

public enum InputKeywords {
	
	filterThreshold,
	addLongEventDumps,
	outputTraceDirectory,
	classCache,
	excludeListeners,
	excludeNatives,
	excludePaints,
	useLiLaConfigurationFile,
	text,
	excludeDecisionCache,
	forceClassCacheRewrite,
	classCheck,
	samplingMaxStackDepth,
	samplingRate,
	userName,
	password,
	server,
	remoteTraceDirectory,
	createRemoteTraceDirectory,
	uploadParentship,
	enablePerfmon2,
	enablePerfCounter,
	setHPCEvent,
	help,
	printLiLaCosts,
	printLiLaCostsInDetails,
	listCachedClasses,
	instrumentClassesOnPath,
	flybyDelay,
	flybyBufferSize,
	javaGC,
	javaSampling,
	javaFlyby,
	javaWriter,
	
}
