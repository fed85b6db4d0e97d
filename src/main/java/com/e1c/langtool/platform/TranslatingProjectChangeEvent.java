/*
 * Immutable pair of a translating project and what happened to it, handed to
 * TranslatingProjectChangeListener.changed; neither field is checked for null when the event is
 * built.
 */
package com.e1c.langtool.platform;

/**
 * Tells that a translating project was registered, deregistered or changed.
 */
public class TranslatingProjectChangeEvent
{
	public enum EventType
	{
		REGISTERED, DEREGISTERED, CHANGED
	}

	private final ITranslatingProject project;
	private final EventType type;

	public TranslatingProjectChangeEvent(ITranslatingProject project, EventType type)
	{
		this.project = project;
		this.type = type;
	}

	public ITranslatingProject getProject()
	{
		return project;
	}

	public EventType getType()
	{
		return type;
	}
}
