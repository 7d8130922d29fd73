package com.elnorix.dara.compass;

/**
 * A list notes can be filed under, as stored in EventDatabase; id "-1" stands for all notes.
 */
class NoteList {

    private final String id;
    private final String name;

    public NoteList(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
