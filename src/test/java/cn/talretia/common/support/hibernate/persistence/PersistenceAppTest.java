/*
 * Boots a small Spring context with Hibernate, JPA repositories, auditing, Envers and AOP over a
 * routing data source backed by two in-memory H2 databases. It then checks three things: saving
 * through the generic DAO stamps a snowflake id, audit fields and the current tenant; an Envers
 * revision records the logged-in user's uid; and the data-source annotation routes JDBC calls and
 * drops its key afterwards, even when nested or on exception. All tests share one context, so the
 * after-each step clears the security context and the current tenant so that neither leaks into
 * the next test.
 */
package cn.talretia.common.support.hibernate.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.talretia.common.model.SnowflakeId;
import cn.talretia.common.model.spring.security.LoginUserDto;
import cn.talretia.common.support.SpringContextUtils;
import cn.talretia.common.support.hibernate.envers.GlobalRev;
import cn.talretia.common.support.hibernate.persistence.dao.BaseDao;
import cn.talretia.common.support.hibernate.persistence.dao.impl.BaseDaoImpl;
import cn.talretia.common.support.hibernate.persistence.domain.BaseTenantDomain;
import cn.talretia.common.support.hibernate.persistence.domain.IdGenConstant;
import cn.talretia.common.support.hibernate.persistence.id.SnowflakeIdWorker;
import cn.talretia.common.support.hibernate.tenant.TenantIdResolver;
import cn.talretia.common.support.spring.aop.dds.DynamicDataSource;
import cn.talretia.common.support.spring.aop.dds.DynamicDataSourceContextHolder;
import cn.talretia.common.support.spring.aop.dds.DynamicDataSourceWrapper;
import cn.talretia.common.support.spring.data.DynamicRoutingDataSource;

import com.querydsl.core.types.Predicate;

import jakarta.persistence.Entity;
import jakarta.persistence.EntityManager;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.h2.Driver;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.envers.Audited;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.aop.AopAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.boot.autoconfigure.transaction.TransactionAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan.Filter;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;
import org.springframework.orm.jpa.persistenceunit.PersistenceManagedTypes;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * create-drop builds the schema from the managed types at startup and drops it when the context
 * closes, and DirtiesContext keeps this context from being reused by other test classes.
 */
@SpringBootTest(classes = PersistenceAppTest.App.class, properties = "spring.jpa.hibernate.ddl-auto=create-drop")
@DirtiesContext
class PersistenceAppTest {

    /**
     * Item adds no fields of its own, so id, tenant, create time and version all come from
     * BaseTenantDomain; the first test expects its generated ids to parse back with the worker
     * bean's worker and data-center ids.
     */
    @Entity(name = "Item")
    @Audited
    @GenericGenerator(name = IdGenConstant.NAME, strategy = IdGenConstant.STRATEGY_SNOW_FLAKE)
    public static class Item extends BaseTenantDomain<String, Long> {
    }

    /**
     * Needs no methods: the repository base class supplies save and the Querydsl
     * findAll(Predicate) used below.
     */
    public interface ItemDao extends BaseDao<Item, Long> {
    }

    @Service
    public static class Reader {
        /**
         * Built on the routing data source, so each query goes to whichever target the current key
         * selects at the moment a connection is taken.
         */
        private final JdbcTemplate jdbc;

        public Reader(DataSource dataSource) {
            jdbc = new JdbcTemplate(dataSource);
        }

        public String plain() {
            // H2 reports the name from the URL in upper case, so a query against dds_first returns
            // "DDS_FIRST".
            return jdbc.queryForObject("select database()", String.class);
        }

        /**
         * The annotation sets the key around the whole method, so the inner call to plain() still
         * runs on the "first" database even though it does not pass through the proxy.
         */
        @DynamicDataSource(dataSourceKey = "first")
        public String first() {
            return plain();
        }

        @DynamicDataSource(dataSourceKey = "second")
        public String second() {
            return plain();
        }

        /**
         * Queries "second" and then throws, so the key must still be removed when the method exits
         * by exception.
         */
        @DynamicDataSource(dataSourceKey = "second")
        public String fail() {
            throw new IllegalStateException(plain());
        }
    }

    /**
     * Its Reader is the proxied bean, so reader.first() inside nested() goes through the aspect
     * and stacks "first" on top of "second"; after it returns, "second" is current again, which
     * gives SECOND, FIRST, SECOND.
     */
    @Service
    public static class Nesting {
        @Autowired
        private Reader reader;

        @DynamicDataSource(dataSourceKey = "second")
        public List<String> nested() {
            return List.of(reader.plain(), reader.first(), reader.plain());
        }
    }

    /**
     * considerNestedRepositories is needed because ItemDao is nested in the test class, and the
     * include filter limits scanning to that one interface.
     */
    @Configuration
    @ImportAutoConfiguration({HibernateJpaAutoConfiguration.class, TransactionAutoConfiguration.class, AopAutoConfiguration.class})
    @EnableJpaRepositories(basePackageClasses = PersistenceAppTest.class, considerNestedRepositories = true, repositoryBaseClass = BaseDaoImpl.class,
            includeFilters = @Filter(type = FilterType.ASSIGNABLE_TYPE, classes = ItemDao.class))
    @EnableJpaAuditing
    @Import({Reader.class, Nesting.class, DynamicDataSourceWrapper.class, SpringContextUtils.class, TenantIdResolver.class})
    static class App {
        @Bean
        SnowflakeIdWorker snowflakeIdWorker() {
            // Worker id 3 and data-center id 7 are the values the first test reads back from a
            // parsed id.
            return new SnowflakeIdWorker(3, 7);
        }

        @Bean
        PersistenceManagedTypes persistenceManagedTypes() {
            // The managed types are listed explicitly; GlobalRev is the revision entity that the
            // Envers test queries.
            return PersistenceManagedTypes.of(Item.class.getName(), GlobalRev.class.getName());
        }

        @Bean
        DataSource dataSource() {
            // "first" is the fallback key, so a call with no key pushed, such as plain(), lands on
            // dds_first.
            DynamicRoutingDataSource dataSource = new DynamicRoutingDataSource("first");
            dataSource.setTargetDataSources(Map.of("first", h2("dds_first"), "second", h2("dds_second")));
            return dataSource;
        }

        private static DataSource h2(String name) {
            // SimpleDriverDataSource opens a new connection on every request, so DB_CLOSE_DELAY=-1
            // is needed to keep each in-memory database, and the schema Hibernate created in it,
            // alive between connections.
            return new SimpleDriverDataSource(new Driver(), "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1", "sa", "");
        }
    }

    @Autowired
    private ItemDao itemDao;
    @Autowired
    private SnowflakeIdWorker worker;
    @Autowired
    private TenantIdResolver tenantIdResolver;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private EntityManager entityManager;
    @Autowired
    private Reader reader;
    @Autowired
    private Nesting nesting;

    @AfterEach
    void reset() {
        SecurityContextHolder.clearContext();
        // Null clears the tenant.
        tenantIdResolver.setCurrentTenant(null);
    }

    @Test
    void savesThroughBaseDaoWithSnowflakeIdAuditingAndTenant() {
        // The tenant has to be set before the save so that the new row is stamped with "t1".
        tenantIdResolver.setCurrentTenant("t1");
        Item item = itemDao.save(new Item());
        SnowflakeId parsed = worker.parserId(item.getId());
        assertEquals(3, parsed.getWorkerId());
        assertEquals(7, parsed.getDataCenterId());
        // The id's embedded timestamp must fall within one second of now, in either direction.
        assertTrue(Duration.between(parsed.getTime(), LocalDateTime.now()).abs().toMillis() < 1000);
        assertNotNull(item.getCreateTime());
        // A first save starts the optimistic-lock version at 0.
        assertEquals(0, item.getVersion());
        assertEquals("t1", item.getTenantId());

        // QPersistenceAppTest_Item is the Querydsl type generated for the nested Item entity.
        Predicate byId = QPersistenceAppTest_Item.item.id.eq(item.getId());
        assertEquals(1, itemDao.findAll(byId).size());
        // Switching to "t2" hides the row saved under "t1", so tenant filtering applies to reads
        // as well as writes.
        tenantIdResolver.setCurrentTenant("t2");
        assertTrue(itemDao.findAll(byId).isEmpty());
    }

    @Test
    void enversRevisionCarriesLoggedInUserUid() {
        LoginUserDto user = new LoginUserDto();
        user.setUid("u-42");
        user.setAuthorities(List.of());
        // The principal is a LoginUserDto; the revision is expected to take updateBy from its uid.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, null, List.of()));
        tenantIdResolver.setCurrentTenant("t1");
        // The save runs in an explicit transaction so that Envers writes its revision when that
        // transaction commits.
        transactionTemplate.executeWithoutResult(status -> itemDao.save(new Item()));
        // Ordering by id descending with one result picks the newest revision.
        assertEquals("u-42", entityManager.createQuery("select g.updateBy from GlobalRev g order by g.id desc", String.class)
                .setMaxResults(1).getSingleResult());
    }

    @Test
    void dynamicDataSourceRoutesByAnnotationAndPopsKey() {
        assertEquals("DDS_SECOND", reader.second());
        // Null shows the key pushed for second() was removed once the call returned.
        assertNull(DynamicDataSourceContextHolder.peek());
        assertEquals("DDS_FIRST", reader.plain());
        // fail() queries "second" and then throws; the following check confirms that key was still
        // removed.
        assertThrows(IllegalStateException.class, reader::fail);
        assertNull(DynamicDataSourceContextHolder.peek());
    }

    @Test
    void nestedDynamicDataSourceCallsStackKeys() {
        assertEquals(List.of("DDS_SECOND", "DDS_FIRST", "DDS_SECOND"), nesting.nested());
        assertNull(DynamicDataSourceContextHolder.peek());
    }
}
