/*
 * A list of storage ID strings that caches their parsed StorageID form. Each overridden mutator
 * clears the cache before changing the list. getStorageIds rebuilds the cache into an immutable
 * list using double-checked locking.
 */
package com.e1c.langtool.storage.model;

import com.e1c.langtool.storage.StorageID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class StorageIdList extends ArrayList<String> {

	private static final long serialVersionUID = 2317296346134064556L;

	/**
	 * Volatile so that the unlocked check in getStorageIds sees a fully built list.
	 */
	private volatile List<StorageID> storageIds;

	public List<StorageID> getStorageIds() {
		if (this.storageIds == null) {
			synchronized (this) {
				if (this.storageIds == null) {
					List<StorageID> result = new ArrayList<>();
					for (String item : this) {
						if (item != null) {
							// Spaces are removed before parsing, so the entry "a b" is parsed as
							// "ab"; null entries are skipped.
							StorageID id = StorageID.create(item.replace(" ", ""));//$NON-NLS-1$ //$NON-NLS-2$
							result.add(id);
						}
					}
					this.storageIds = List.copyOf(result);
				} else {
					return this.storageIds;
				}
			}
		}
		return this.storageIds;
	}

	@Override
	public synchronized void clear() {
		this.storageIds = null;
		super.clear();
	}

	@Override
	public synchronized boolean remove(Object o) {
		this.storageIds = null;
		return super.remove(o);
	}

	@Override
	public synchronized boolean add(String e) {
		this.storageIds = null;
		return super.add(e);
	}

	@Override
	public synchronized boolean addAll(Collection<? extends String> c) {
		this.storageIds = null;
		return super.addAll(c);
	}

	@Override
	public synchronized String set(int index, String e) {
		this.storageIds = null;
		return super.set(index, e);
	}

	@Override
	public synchronized String remove(int index) {
		this.storageIds = null;
		return super.remove(index);
	}

	/**
	 * Returns false without adding when the ID's string form is already in the list.
	 */
	public synchronized boolean add(StorageID e) {
		this.storageIds = null;
		if (super.contains(e.toString())) {
			return false;
		}
		return super.add(e.toString());
	}

	/**
	 * Adds each ID's string form through add(String), one entry per ID.
	 */
	public synchronized void addAll(List<StorageID> ids) {
		this.storageIds = null;
		for (StorageID e : ids) {
			this.add(e.toString());
		}
	}

}
