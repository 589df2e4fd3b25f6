// Stand-in for the host platform: a bill conversion rule (only held by the library's context).
package kd.bos.entity.botp;

public class ConvertRuleElement {
}
