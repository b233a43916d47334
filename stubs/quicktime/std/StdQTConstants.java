/*
 * Stand-in for QuickTime for Java (no native engine here): the constants the project uses.
 */
package quicktime.std;

/** QuickTime constants. */
public interface StdQTConstants {
	/** Creator code 'TVOD' of the movie player. */
	int kMoviePlayer = 1414942532;
	int createMovieFileDeleteCurFile = 0x80000000;
	int createMovieFileDontCreateResFile = 0x10000000;
	int flattenAddMovieToDataFile = 1;
	int kNoError = 0;
}
