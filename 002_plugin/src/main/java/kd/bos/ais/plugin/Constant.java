/*
 * Holds the project name used as the resource project when loading localized strings.
 */
package kd.bos.ais.plugin;

public class Constant {
	
	/**
	 * 项目名称
	 */
	public static final String PROJECT_NAME = "bos-ais-formplugin";
}
