/*
 * Services a landscape's context offers its actors.
 */
package services

open class ContextService
