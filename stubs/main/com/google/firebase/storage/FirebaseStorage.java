// Stand-in for firebase-storage, which no registry serves: objects are files in a local folder
// named by the system property "lamembers.storage.dir", read on every call (a run fills the
// folder; an upload writes into it). Only the members the app calls are here.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    /** The system property that names the folder holding the objects. */
    public static final String FOLDER_PROPERTY = "lamembers.storage.dir";

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** The root of the bucket; child() walks down from it. */
    public StorageReference getReference() {
        return new StorageReference("");
    }

    /** Throws when the setting is missing, so the task that asked fails. */
    static File folder() {
        String dir = System.getProperty(FOLDER_PROPERTY);
        if (dir == null || dir.isEmpty()) {
            throw new IllegalStateException("No storage folder: system property " + FOLDER_PROPERTY + " is not set");
        }
        return new File(dir);
    }
}
