package com.e1c.langtool.generatestring;

import com.e1c.langtool.common.StringUtils;

/**
 * The enum Fill up type.
 */
public enum FillUpType
{
	NOT_FILLUP {
		@Override
		public String toString() {
			// These strings are the stored form and must match the case labels in fromString.
			return "NotFillUp"; //$NON-NLS-1$
		}
	},
	
	FROM_SOURCE_LANGUAGE {
		@Override
		public String toString() {
			return "FromSourceLanguage"; //$NON-NLS-1$
		}
	},
	
	FROM_PROVIDER {
		@Override
		public String toString() {
			return "FromProvider"; //$NON-NLS-1$
		}
	};
	
	/**
	 * the fill up type from string.
	 *
	 * @param val the value for converting
	 * @return the {@link FillUpType}
	 */
	public static FillUpType fromString(String val)
	{
		// Null, empty and unknown values all give NOT_FILLUP; matching is case-sensitive, so
		// "fromProvider" also gives NOT_FILLUP.
		if(StringUtils.isNullOrEmpty(val))
			return FillUpType.NOT_FILLUP;
		
		switch(val)
		{
			case "FromSourceLanguage": //$NON-NLS-1$
				return FillUpType.FROM_SOURCE_LANGUAGE;
			case "FromProvider": //$NON-NLS-1$
				return FillUpType.FROM_PROVIDER;
			default: // NotFillUp is the default
				return FillUpType.NOT_FILLUP;
		}
	}
}
