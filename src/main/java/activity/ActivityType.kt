/*
 * What a Draft's activity is: a clip set a human walks and acts with (an AnimationBuilder).
 */
package activity

interface ActivityType
