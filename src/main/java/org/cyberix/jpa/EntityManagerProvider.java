/*
 * Opens the "cyberix" persistence unit once, after the container builds this application-scoped
 * bean, and wraps a single EntityManager in it; every @CyberixJpa injection point then gets that
 * same wrapper, so all beans that inject it share one manager and its transaction.
 */
package org.cyberix.jpa;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * Opens the application's persistence unit and produces the EntityManager that its beans share.
 */
@ApplicationScoped
public class EntityManagerProvider {
    private EntityManagerFactory entityManagerFactory;
    private EntityManagerWrapper entityManagerWrapper;

    @PostConstruct
    void open() {
        entityManagerFactory = Persistence.createEntityManagerFactory("cyberix");
        entityManagerWrapper = new EntityManagerWrapper(entityManagerFactory.createEntityManager());
    }

    @Produces
    @CyberixJpa
    public EntityManagerWrapper getEntityManagerWrapper() {
        return entityManagerWrapper;
    }

    @PreDestroy
    void close() {
        // The manager is closed first, while the factory that created it is still open.
        entityManagerWrapper.getEntityManager().close();
        entityManagerFactory.close();
    }
}
