/*
 * The app-wide context a landscape runs in.
 */
package appcontext

open class MainContext
