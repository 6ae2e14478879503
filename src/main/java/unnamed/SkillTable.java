package unnamed;

/** Skill rows: {kind, icon, next stage (-1 final), 0, start level, 0, level cap}. */
public final class SkillTable {

	public static short[][] rows;
}
