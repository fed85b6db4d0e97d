/*
 * Single-method callback that receives a query string to act on.
 */
package com.e1c.langtool.query;

public interface IApplicable
{
	void apply(String query);
}
