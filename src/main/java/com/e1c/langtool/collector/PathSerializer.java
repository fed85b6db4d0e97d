/*
 * MapDB serializer that writes an IPath as its portable string and rebuilds it with
 * Path.fromPortableString, so stored paths do not depend on the platform's separators.
 */
package com.e1c.langtool.collector;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.mapdb.Serializer;

/**
 * Сериализация объекта IPath в переносимом строковом представлении.
 */
public class PathSerializer implements Serializer<IPath>, Serializable
{
  private static final long serialVersionUID = 11475868309262442L;

  @Override
  public void serialize(DataOutput out, IPath value) throws IOException
  {
    // writeUTF stores a two-byte length first, so a path whose encoded form exceeds 65535 bytes
    // makes it throw.
    out.writeUTF(value.toPortableString());
  }

  @Override
  public IPath deserialize(DataInput in, int available) throws IOException
  {
    return Path.fromPortableString(in.readUTF());
  }

  public int fixedSize()
  {
    // -1 tells MapDB the record size varies, since each path's string length differs.
    return -1;
  }
}
