/*
 * An empty Throwable subclass that declares no fields, constructors or methods.
 */
package dalladex.lib;

public class nativeException extends Throwable
{
}
