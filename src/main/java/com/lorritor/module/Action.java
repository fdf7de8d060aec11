/*
 * Snapshots two StringBuilders as Strings, so later builder changes aren't seen.
 */
package com.lorritor.module;

public class Action {
	
	public String active;
	
	public String timeex;
	
	public Action(StringBuilder active, StringBuilder timeex){
		this.active = active.toString();
		this.timeex = timeex.toString();
	}
}
