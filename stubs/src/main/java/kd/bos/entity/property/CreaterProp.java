// Stand-in for the host platform: creator field of a bill (a base-data field referencing bos_user).
package kd.bos.entity.property;

public class CreaterProp extends BasedataProp {
}
