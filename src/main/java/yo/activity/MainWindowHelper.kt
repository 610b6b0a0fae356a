/*
 * The main window's Android-side helper, made with the window.
 */
package yo.activity

class MainWindowHelper
