/*
 * Static pass-through to DocumentsContract.moveDocument, which moves a document from one parent to
 * another through the resolver and returns its new Uri. A missing document raises
 * FileNotFoundException.
 */
package com.zenvira.library.utils;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.FileNotFoundException;

public abstract class DocumentsMoveHelper {
  public static Uri moveDocument(ContentResolver resolver, Uri source, Uri sourceParent, Uri targetParent) throws FileNotFoundException {
    return DocumentsContract.moveDocument(resolver, source, sourceParent, targetParent);
  }
}
