/*
 * The answer to a permission request: the grant result of each permission asked, in order.
 */
package permission

class PermissionResult(val grantResults: IntArray)
