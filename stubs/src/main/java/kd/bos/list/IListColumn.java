// Stand-in for the host platform: a column of a list; its text (toString) is the listed field key, e.g. "supplier.name".
package kd.bos.list;

public interface IListColumn {
}
