package com.sollario.reader_sdk.component.object.db.dao;

import androidx.room.Dao;

/**
 * Content DAO of ContentDatabase. The stored content lives in the edition and page tables, so
 * every query goes through ReaderEditionDao, ReaderPageDao and PopupPageDao; this one has none.
 */
@Dao
public abstract class ContentDao {
}
