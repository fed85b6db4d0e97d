package com.e1c.langtool.collector;

import org.eclipse.core.resources.IFile;

/**
 * Расширение интерфейса {@link FeatureValue}, которое может содержать
 * непосредственную ссылку на поддерживающий объект файла
 */
@Deprecated
public interface FileFeatureValue
    extends FeatureValue
{
  /**
   * The file this value comes from, held as a direct reference.
   */
  IFile getFile();
}
