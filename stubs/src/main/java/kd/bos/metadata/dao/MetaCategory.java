// Stand-in for the host platform: kind of metadata read by MetadataDao (entity part or form layout part of a metadata file).
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity,
    Form
}
