/*
 * Groups the grammar entries of one level under a fixed set id derived from that level.
 * newInstance fixes the id, and getGrammars loads the list from GrammarDao the first time it is
 * needed or whenever a refresh is asked for. A list set through setGrammars is returned until a
 * refresh replaces it.
 */
package org.zaldeno.hermes.json.model;

import java.io.Serializable;
import java.util.List;

import org.zaldeno.ebookpal.dal.catalog.GrammarDao;

public class GrammarsByLevelWrapper implements Serializable {
	
	/**
	 * Final and set only from the level given to newInstance, so a later setLevel changes which
	 * grammars are loaded but not this id.
	 */
	private final Long id;
	private String level;
	private List<Grammar> grammars;
	
	
	public static GrammarsByLevelWrapper newInstance(String level) {
		return new GrammarsByLevelWrapper(getSetIdFor(level), level, null);
	}
	
	private GrammarsByLevelWrapper(Long id, 
			String level, 
			List<Grammar> grammars) {
		this.id = id;
		this.level = level;
		this.grammars = grammars;
	}
	
	/**
	 * Maps elementary, intermediate and advanced to 100, 101 and 102; any other text throws
	 * IllegalArgumentException, and a null level throws NullPointerException.
	 */
	private static Long getSetIdFor(String level) {
		if(level.equals(Grammar.GrammarLevels.elementaryLevel))
			return 100L;
		if(level.equals(Grammar.GrammarLevels.intermediateLevel))
			return 101L;
		if(level.equals(Grammar.GrammarLevels.advancedLevel))
			return 102L;
		else 
			throw new IllegalArgumentException("invalid level for grammar");
	}
	
	/**
	 * Loads once and caches; passing true, or starting with no list, queries GrammarDao by level
	 * and passes the orderIndex field name.
	 */
	public List<Grammar> getGrammars(boolean refresh) {
		if(grammars == null || refresh)
			grammars = GrammarDao.findByLevel(level, true, "orderIndex", true);
		return grammars;
	}
	
	public Long getId() {
		return id;
	}
	
	public String getLevel() {
		return level;
	}
	
	public void setGrammars(List<Grammar> grammars) {
		this.grammars = grammars;
	}	
	
	public void setLevel(String level) {
		this.level = level;
	}

}
