/*
 * Issue priority levels; NOT_DEFINED is the default for unranked issues.
 */
package info.selnorex.appcenter.annotations;

public enum Priority {
	
	BLOCKER,
	CRITICAL,
	MAJOR,
	MINOR,
	TRIVIAL,
	NOT_DEFINED
}
