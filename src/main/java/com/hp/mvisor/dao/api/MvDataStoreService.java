package com.hp.mvisor.dao.api;

import com.hp.util.dao.ReadQuery;
import com.hp.util.dao.WriteQuery;

/** Runs the queries made by the {@link MvQueryService} against the application's data store. */
public interface MvDataStoreService {

    <T> T execute(ReadQuery<T> query);

    <T> T execute(WriteQuery<T> query);
}
