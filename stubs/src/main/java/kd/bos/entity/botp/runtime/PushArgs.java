// Stand-in for the host platform: arguments of a bill push (only held by the library's context).
package kd.bos.entity.botp.runtime;

public class PushArgs {
}
