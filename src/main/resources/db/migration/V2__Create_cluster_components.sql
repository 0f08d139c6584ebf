-- The schema registry, Kafka Connect servers and ksqlDB servers of a Kafka cluster
-- (PostgresKafkaClusterRepository); they go with their cluster.

CREATE TABLE schema_registries (
    id         UUID PRIMARY KEY,
    cluster_id UUID  NOT NULL UNIQUE REFERENCES shared_clusters (id) ON DELETE CASCADE,
    registry   JSONB NOT NULL
);

-- security is JSON text (ClusterDoobieMeta); the repository maps violations of the two named keys
CREATE TABLE kafka_connects (
    id                           UUID    NOT NULL CONSTRAINT kafka_connects_pkey PRIMARY KEY,
    cluster_id                   UUID    NOT NULL REFERENCES shared_clusters (id) ON DELETE CASCADE,
    slug                         TEXT    NOT NULL,
    url                          TEXT    NOT NULL,
    name                         TEXT    NOT NULL,
    security                     TEXT    NOT NULL,
    headers                      JSONB   NOT NULL DEFAULT '{}',
    ignore_untrusted_certificate BOOLEAN NOT NULL DEFAULT false,
    labels                       JSONB   NOT NULL DEFAULT '{}',
    CONSTRAINT kafka_connects_cluster_id_slug_key UNIQUE (cluster_id, slug)
);

CREATE TABLE ksql_dbs (
    id                           UUID    PRIMARY KEY,
    cluster_id                   UUID    NOT NULL REFERENCES shared_clusters (id) ON DELETE CASCADE,
    slug                         TEXT    NOT NULL,
    url                          TEXT    NOT NULL,
    name                         TEXT    NOT NULL,
    security                     JSONB   NOT NULL,
    headers                      JSONB   NOT NULL DEFAULT '{}',
    ignore_untrusted_certificate BOOLEAN NOT NULL DEFAULT false,
    UNIQUE (cluster_id, slug)
);
