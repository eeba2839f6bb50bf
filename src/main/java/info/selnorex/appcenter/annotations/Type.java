/*
 * Issue kinds; NOT_DEFINED is the default when no kind is given.
 */
package info.selnorex.appcenter.annotations;

public enum Type {

	ENHANCEMENT,
	FIX,
	TASK,
	NOT_DEFINED
	
}
