package info.selnorex.appcenter.annotations;

/**
 * Marks code with issue keys; only value is required, the rest default.
 */
public @interface Issue {

	/**
	 * Priority can be BLOCKER, CRITICAL, MAJOR, MINOR, or TRIVIAL.
	 */
	Priority priority() default Priority.NOT_DEFINED;

	/**
	 * Type can be ENHANCEMENT, FIX, TASK.
	 */
	Type type() default Type.NOT_DEFINED;

	/**
	 * Comma separated list of issue keys.
	 */
	String value();

	/**
	 * The name of the developer.
	 */
	String author() default "Unknown";

}
