/*
 * Pairs a role's display name with a one-bit mask whose bit index is the name's position in
 * userRoles. It can be built from a name or from a single-bit mask. test checks overlap with any
 * mask, including combined group masks. Equality and hashing use only the mask. Persistence writes
 * and reads just the name as one line, re-deriving the mask on read.
 */
package com.elrodex.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

public class Role {

	public String name;
	public int role;
	
	public Role(String name) {
		this.role = Role.maskFromName(name);
		this.name = name;
	}
	
	public Role(int role) {
		this.role = role;
		// Only single-bit masks of roles listed in userRoles work here; group masks and the
		// advisor and assistant bits have no name and throw IllegalArgumentException.
		this.name = Role.userRoles[Role.indexFromMask(role)];
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (obj instanceof Role) {
			Role role2 = (Role) obj;
			return this.role == role2.role;
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		return this.role;
	}
	
	/**
	 * The name is read first and the mask derived from it. An unknown name, or null at end of
	 * stream, throws IllegalArgumentException after the name field has already been overwritten.
	 */
	public Role read(BufferedReader buf) throws IOException {
		this.name = buf.readLine();
		this.role = Role.maskFromName(this.name);
		return this;
	}
	
	public void write(BufferedWriter buf) throws IOException {
		buf.write(this.name + "\n");
	}
	
	/**
	 * True when any bit overlaps. For example, a Judge role (1 << 8 = 256) tested against Judging
	 * gives a non-zero AND, so true.
	 */
	public boolean test(int mask) {
		return (mask & this.role) != 0;
	}
	
	/**
	 * Inspection is checked before Judging, so a mask holding bits from both groups reports
	 * "Inspectors".
	 */
	public String groupName() {
		if (this.test(Inspection)) {
			return "Inspectors";
		} else if (this.test(Judging)) {
			return "Judges";
		} else {
			return this.name;
		}
	}
	
	// Role constants
	public static String[] userRoles = {
		"Team",
		"Match Observer",
		"Lead Robot Inspector",
		"Robot Inspector",
		"Inspection Manager",
		"Match Announcer",
		"Queue Manager",
		"FTA",
		"Judge",
	};
	/**
	 * Each constant's bit is its index in userRoles, so reordering that array changes every stored
	 * mask.
	 */
	public static final int Team = maskFromIndex(0);
	public static final int MatchObserver = maskFromIndex(1);
	public static final int LeadRobotInspector = maskFromIndex(2);
	public static final int RobotInspector = maskFromIndex(3);
	public static final int InspectionManager = maskFromIndex(4);
	public static final int MatchAnnouncer = maskFromIndex(5);
	public static final int QueueManager = maskFromIndex(6);
	public static final int FTA = maskFromIndex(7);
	public static final int Judge = maskFromIndex(8);
	
	/**
	 * Bits 31 and 30 lie beyond userRoles, so these roles cannot be built from a name; 1 << 31 is
	 * the negative int minimum value.
	 */
	public static final int JudgeAdvisor = maskFromIndex(31);
	public static final int JudgeAssistant = maskFromIndex(30);
	
	public static final int Inspection = LeadRobotInspector | RobotInspector | InspectionManager | FTA;
	public static final int Judging = Judge | JudgeAdvisor | JudgeAssistant;
	public static final int Queuing = QueueManager | MatchAnnouncer;
	
	/**
	 * Exact, case-sensitive match against the display names.
	 */
	private static int maskFromName(String name) {
		for (int i = 0; i < userRoles.length; i++) {
			if (userRoles[i].equals(name)) {
				return maskFromIndex(i);
			}
		}
		throw new IllegalArgumentException("unknown role: " + name);
	}
	
	private static int indexFromMask(int mask) {
		for (int i = 0; i < userRoles.length; i++) {
			if (maskFromIndex(i) == mask) {
				return i;
			}
		}
		throw new IllegalArgumentException("unknown role: " + mask);
	}
	
	private static int maskFromIndex(int index) {
		return 1 << index;
	}
	
}
