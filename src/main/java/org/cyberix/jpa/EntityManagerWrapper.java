package org.cyberix.jpa;

import javax.persistence.EntityManager;

/**
 * Holds the EntityManager of the application's persistence unit.
 */
public class EntityManagerWrapper {
    private final EntityManager entityManager;

    public EntityManagerWrapper(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public EntityManager getEntityManager() {
        return entityManager;
    }
}
