/*
 * The result of an activity started for a result: values[0] is whether it ended with RESULT_OK,
 * values[1] the data intent it returned (or null).
 */
package gd

class ActivityResult(val values: Array<Any?>)
