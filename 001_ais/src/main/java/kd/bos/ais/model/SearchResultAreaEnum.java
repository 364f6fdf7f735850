/*
 * Three constants, Title, SearchType and Catalog, carrying no extra data.
 */
package kd.bos.ais.model;

public enum SearchResultAreaEnum {
    Title,
    SearchType,
    Catalog
}
