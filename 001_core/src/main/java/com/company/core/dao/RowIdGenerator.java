/*
 * After Spring constructs the bean with the id DAO, hands AbstractRow a static id generator that
 * forwards each row and its session to that DAO; the session is cast to SessionFactory, so a
 * session of any other type fails with ClassCastException.
 */
package com.company.core.dao;

import com.company.core.data.SessionFactory;
import com.company.product.row.AbstractRow;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * Makes Row.generateId(session) take its ids from the id DAO.
 */
@Component
public class RowIdGenerator {
    private final IdDao idDao;

    public RowIdGenerator(IdDao idDao) {
        this.idDao = idDao;
    }

    @PostConstruct
    void register() {
        AbstractRow.setIdGenerator((row, session) -> idDao.get(row, (SessionFactory<?, ?>) session));
    }
}
