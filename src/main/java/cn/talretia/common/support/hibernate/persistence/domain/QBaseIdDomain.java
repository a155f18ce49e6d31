/*
 * Querydsl path type for the BaseIdDomain root, exposing only its id, typed as Serializable
 * because the key type is generic.
 */
package cn.talretia.common.support.hibernate.persistence.domain;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.SimplePath;

import java.io.Serializable;

/**
 * QBaseIdDomain is a Querydsl query type for BaseIdDomain
 */
public class QBaseIdDomain extends EntityPathBase<BaseIdDomain<? extends Serializable>> {

    private static final long serialVersionUID = -291709404L;

    public static final QBaseIdDomain baseIdDomain = new QBaseIdDomain("baseIdDomain");

    /**
     * SimplePath offers equality-style operations such as eq and in, so ordering comparisons on id
     * need a more specific path.
     */
    public final SimplePath<java.io.Serializable> id = createSimple("id", java.io.Serializable.class);

    public QBaseIdDomain(String variable) {
        // The raw Class cast is needed because BaseIdDomain.class cannot carry the wildcard type
        // argument that EntityPathBase expects.
        super((Class) BaseIdDomain.class, PathMetadataFactory.forVariable(variable));
    }

    public QBaseIdDomain(Path<? extends BaseIdDomain> path) {
        super((Class) path.getType(), path.getMetadata());
    }

    public QBaseIdDomain(PathMetadata metadata) {
        super((Class) BaseIdDomain.class, metadata);
    }

}
