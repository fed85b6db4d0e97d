/*
 * Stand-in for the host IDE: the feature settings of its strings, which the IDE contributes to the
 * translation services plug-in.
 */
package com.e1c.langtool.host;

import com.e1c.langtool.settings.CommonFeatureSettings;
import com.e1c.langtool.settings.FeatureSettings;
import com.e1c.langtool.settings.FeatureSettingsContributor;

import java.util.List;

/**
 * The two kinds of string of the host's plain format: a synonym of a model object (unique) and an
 * interface title.
 */
public class HostFeatureSettings
    implements FeatureSettingsContributor
{
    public static final FeatureSettings SYNONYM =
        new CommonFeatureSettings.Builder().setFeature("Synonym").setModel().setId().build(); //$NON-NLS-1$

    public static final FeatureSettings TITLE =
        new CommonFeatureSettings.Builder().setFeature("Title").setInterface().build(); //$NON-NLS-1$

    @Override
    public List<FeatureSettings> getFeatureSettings()
    {
        return List.of(SYNONYM, TITLE);
    }
}
