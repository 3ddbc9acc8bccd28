/* Stand-in for the platform SDK's module marker interface. */
package kd.sdk.module;

public interface Module {
}
