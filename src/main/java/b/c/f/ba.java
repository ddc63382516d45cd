package b.c.f;

public interface ba {

    /** Implemented by EntryListFragment; declares nothing. */
    interface b_2 {
    }
}
