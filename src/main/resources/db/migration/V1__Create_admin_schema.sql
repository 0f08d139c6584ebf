-- Tables of the admin schema (cdk_admin, the default schema of the migrations) and of the audit log.

CREATE TABLE organizations (
    id         SERIAL PRIMARY KEY,
    slug       TEXT        NOT NULL CONSTRAINT organizations_slug_key UNIQUE,
    name       TEXT        NOT NULL,
    created_at TIMESTAMPTZ NOT NULL,
    updated_at TIMESTAMPTZ NOT NULL
);

CREATE TABLE users (
    id               SERIAL PRIMARY KEY,
    created          TIMESTAMPTZ NOT NULL,
    modified         TIMESTAMPTZ NOT NULL,
    email            TEXT        NOT NULL UNIQUE,
    first_name       TEXT,
    last_name        TEXT,
    full_name        TEXT        NOT NULL,
    picture_url      TEXT,
    phone_number     TEXT,
    country          TEXT,
    marketing_opt_in BOOLEAN     NOT NULL DEFAULT false,
    company_id       INT         NOT NULL DEFAULT 0,
    role_id          TEXT,
    password         TEXT,
    last_login_date  TIMESTAMPTZ
);

CREATE TABLE users_organizations (
    organization_id INT         NOT NULL REFERENCES organizations (id) ON DELETE CASCADE,
    user_id         INT         NOT NULL REFERENCES users (id) ON DELETE CASCADE,
    theme           TEXT,
    created_at      TIMESTAMPTZ NOT NULL,
    updated_at      TIMESTAMPTZ NOT NULL,
    PRIMARY KEY (organization_id, user_id)
);

-- slug stays nullable until V51 fills it in
CREATE TABLE groups (
    id              SERIAL PRIMARY KEY,
    name            TEXT        NOT NULL,
    description     TEXT,
    slug            TEXT,
    organization_id INT         NOT NULL REFERENCES organizations (id) ON DELETE CASCADE,
    created_at      TIMESTAMPTZ NOT NULL,
    updated_at      TIMESTAMPTZ NOT NULL,
    external_groups VARCHAR[]   NOT NULL DEFAULT '{}', -- varchar[] as bound by the driver for List[String], so that `external_groups && ?` resolves
    is_admin        BOOLEAN     NOT NULL DEFAULT false,
    UNIQUE (organization_id, slug)
);

CREATE TABLE users_groups (
    user_id          INT         NOT NULL REFERENCES users (id) ON DELETE CASCADE,
    group_id         INT         NOT NULL REFERENCES groups (id) ON DELETE CASCADE,
    created_at       TIMESTAMPTZ NOT NULL,
    updated_at       TIMESTAMPTZ NOT NULL,
    external_mapping BOOLEAN     NOT NULL DEFAULT false,
    UNIQUE (user_id, group_id)
);

CREATE TABLE tokens (
    id                        UUID PRIMARY KEY,
    organization_id           INT         NOT NULL REFERENCES organizations (id) ON DELETE CASCADE,
    name                      TEXT        NOT NULL,
    token_hash                TEXT        NOT NULL UNIQUE,
    last_time_used            TIMESTAMPTZ,
    created_by                INT REFERENCES users (id) ON DELETE SET NULL,
    created_at                TIMESTAMPTZ NOT NULL,
    application_instance_name TEXT
);

CREATE TABLE certificates (
    id              SERIAL PRIMARY KEY,
    organization_id INT         NOT NULL REFERENCES organizations (id) ON DELETE CASCADE,
    encoded         TEXT        NOT NULL,
    version         INT         NOT NULL,
    serial_number   TEXT        NOT NULL,
    issuer_dn       TEXT        NOT NULL,
    subject_dn      TEXT        NOT NULL,
    not_before      TIMESTAMPTZ NOT NULL,
    not_after       TIMESTAMPTZ NOT NULL,
    created_at      TIMESTAMPTZ NOT NULL DEFAULT now(),
    updated_at      TIMESTAMPTZ NOT NULL DEFAULT now()
);

-- technical_id is added by V13
CREATE TABLE shared_clusters (
    id                           UUID PRIMARY KEY,
    organization_id              INT         NOT NULL REFERENCES organizations (id) ON DELETE CASCADE,
    name                         TEXT        NOT NULL,
    bootstrap_servers            TEXT        NOT NULL,
    properties                   TEXT,
    color                        TEXT,
    icon                         TEXT,
    ignore_untrusted_certificate BOOLEAN     NOT NULL DEFAULT false,
    access_cert                  TEXT,
    access_key                   TEXT,
    amazon_security              JSONB,
    created_at                   TIMESTAMPTZ NOT NULL,
    updated_at                   TIMESTAMPTZ NOT NULL,
    monitoring                   JSONB       NOT NULL,
    is_indexing_enabled          BOOLEAN     NOT NULL DEFAULT false,
    kafka_flavor                 JSONB,
    labels                       JSONB       NOT NULL DEFAULT '{}',
    is_playground_cluster        BOOLEAN     NOT NULL DEFAULT false,
    is_personal_playground_of    INT
);

CREATE TABLE alerting_media (
    id              UUID PRIMARY KEY,
    organization_id INT     NOT NULL REFERENCES organizations (id) ON DELETE CASCADE,
    medium          TEXT    NOT NULL,
    preferred       BOOLEAN NOT NULL,
    config          JSON    NOT NULL,
    UNIQUE (organization_id, medium)
);

CREATE TABLE label_colors (
    label TEXT NOT NULL UNIQUE,
    color TEXT NOT NULL
);

CREATE TABLE manual_migration (
    name       TEXT PRIMARY KEY,
    updated_at TIMESTAMPTZ NOT NULL,
    status     TEXT        NOT NULL
);

CREATE TABLE refresh_tokens (
    id         TEXT PRIMARY KEY,
    content    TEXT        NOT NULL,
    expired_at TIMESTAMPTZ NOT NULL
);

CREATE TABLE session_values (
    id    TEXT  NOT NULL,
    key   TEXT  NOT NULL,
    value BYTEA NOT NULL,
    PRIMARY KEY (id, key)
);

CREATE TABLE auditlog_events (
    id               UUID PRIMARY KEY,
    timestamp        TIMESTAMPTZ NOT NULL,
    api_caller_type  TEXT        NOT NULL,
    api_caller_email TEXT        NOT NULL,
    api_caller_name  TEXT        NOT NULL,
    permitted        BOOLEAN     NOT NULL,
    authenticated    BOOLEAN     NOT NULL,
    source_ip        TEXT,
    event_type       TEXT        NOT NULL,
    resource_name    TEXT        NOT NULL,
    cluster          TEXT,
    parent           TEXT,
    resource_type    TEXT        NOT NULL,
    request          JSONB       NOT NULL,
    prior_state      JSONB,
    result_state     JSONB
);
CREATE INDEX auditlog_events_timestamp_idx ON auditlog_events (timestamp);

CREATE TABLE applications (
    organization_id INT  NOT NULL REFERENCES organizations (id) ON DELETE CASCADE,
    name            TEXT NOT NULL,
    title           TEXT NOT NULL,
    description     TEXT,
    owner_id        INT  NOT NULL CONSTRAINT applications_owner_id_fkey REFERENCES groups (id),
    UNIQUE (organization_id, name),
    UNIQUE (name, organization_id)
);

CREATE TABLE app_instances (
    name             TEXT NOT NULL,
    application_name TEXT NOT NULL,
    service_account  TEXT,
    cluster_id       UUID NOT NULL REFERENCES shared_clusters (id),
    organization_id  INT  NOT NULL,
    UNIQUE (name, application_name, cluster_id),
    CONSTRAINT app_instances_service_account_cluster_id_key UNIQUE (service_account, cluster_id),
    CONSTRAINT app_instances_name_organization_id_key UNIQUE (name, organization_id),
    UNIQUE (organization_id, application_name, name),
    CONSTRAINT app_instances_application_name_organization_id_fkey
        FOREIGN KEY (application_name, organization_id) REFERENCES applications (name, organization_id)
);

CREATE TABLE app_instance_resources (
    app_instance_name TEXT NOT NULL,
    application_name  TEXT NOT NULL,
    cluster_id        UUID NOT NULL,
    name              TEXT NOT NULL,
    type              TEXT NOT NULL,
    pattern_type      TEXT NOT NULL,
    connect_cluster   TEXT,
    FOREIGN KEY (app_instance_name, application_name, cluster_id)
        REFERENCES app_instances (name, application_name, cluster_id) ON DELETE CASCADE
);

CREATE TABLE policies (
    organization_id INT   NOT NULL REFERENCES organizations (id) ON DELETE CASCADE,
    name            TEXT  NOT NULL,
    kind            TEXT  NOT NULL,
    constraints     JSONB NOT NULL,
    UNIQUE (organization_id, name, kind)
);

CREATE TABLE app_instances_policies (
    organization_id   INT  NOT NULL,
    app_instance_name TEXT NOT NULL,
    policy_name       TEXT NOT NULL,
    policy_kind       TEXT NOT NULL,
    CONSTRAINT app_instances_policies_organization_id_policy_name_policy__fkey
        FOREIGN KEY (organization_id, policy_name, policy_kind) REFERENCES policies (organization_id, name, kind),
    FOREIGN KEY (app_instance_name, organization_id)
        REFERENCES app_instances (name, organization_id) ON DELETE CASCADE
);

CREATE TABLE app_instance_permissions (
    organization_id          INT  NOT NULL,
    application_name         TEXT NOT NULL,
    cluster_id               UUID NOT NULL,
    app_instance_name        TEXT NOT NULL,
    name                     TEXT NOT NULL,
    resource_type            TEXT NOT NULL,
    resource_name            TEXT NOT NULL,
    permission               TEXT NOT NULL,
    resource_pattern_type    TEXT NOT NULL,
    resource_connect_cluster TEXT,
    granted_to               TEXT NOT NULL,
    UNIQUE (app_instance_name, application_name, cluster_id, name),
    CONSTRAINT app_instance_permissions_name_organization_id_key UNIQUE (name, organization_id),
    CONSTRAINT app_instance_permissions_app_instance_name_application_nam_fkey
        FOREIGN KEY (app_instance_name, application_name, cluster_id)
            REFERENCES app_instances (name, application_name, cluster_id),
    CONSTRAINT app_instance_permissions_granted_to_organization_id_fkey
        FOREIGN KEY (granted_to, organization_id) REFERENCES app_instances (name, organization_id)
);

CREATE TABLE app_groups (
    organization_id              INT    NOT NULL,
    name                         TEXT   NOT NULL,
    app_name                     TEXT   NOT NULL,
    display_name                 TEXT   NOT NULL,
    description                  TEXT   NOT NULL,
    external_groups              VARCHAR[] NOT NULL DEFAULT '{}', -- varchar[], as for groups.external_groups (`&& ?`)
    members                      TEXT[] NOT NULL DEFAULT '{}',
    members_from_external_groups TEXT[] NOT NULL DEFAULT '{}',
    UNIQUE (organization_id, name),
    CONSTRAINT app_groups_organization_id_app_name_fkey
        FOREIGN KEY (organization_id, app_name) REFERENCES applications (organization_id, name) ON DELETE CASCADE
);

CREATE TABLE app_group_permissions (
    organization_id          INT    NOT NULL,
    app_group_name           TEXT   NOT NULL,
    app_name                 TEXT   NOT NULL,
    app_instance_name        TEXT   NOT NULL,
    resource_type            TEXT   NOT NULL,
    resource_pattern_type    TEXT   NOT NULL,
    resource_pattern         TEXT   NOT NULL,
    resource_connect_cluster TEXT   NOT NULL,
    permissions              TEXT[] NOT NULL DEFAULT '{}',
    UNIQUE (organization_id, app_group_name, app_instance_name, resource_type, resource_pattern_type,
            resource_pattern, resource_connect_cluster),
    CONSTRAINT app_group_permissions_organization_id_app_name_app_instanc_fkey
        FOREIGN KEY (organization_id, app_name, app_instance_name)
            REFERENCES app_instances (organization_id, application_name, name),
    FOREIGN KEY (organization_id, app_group_name) REFERENCES app_groups (organization_id, name) ON DELETE CASCADE
);

CREATE TABLE views (
    owner_id    UUID,
    owner_email TEXT NOT NULL DEFAULT ''
);

CREATE SCHEMA IF NOT EXISTS cdk_auditlog;

CREATE TABLE cdk_auditlog.events (
    id               UUID PRIMARY KEY,
    timestamp        TIMESTAMPTZ NOT NULL,
    event_type       TEXT,
    event_type_v1    TEXT        NOT NULL,
    message          TEXT        NOT NULL,
    service_v1       TEXT        NOT NULL,
    service          TEXT,
    organization_id  INT         NOT NULL,
    user_email       TEXT        NOT NULL,
    resource_id_v1   TEXT,
    resource_id      JSONB,
    resource_type_v1 TEXT,
    resource_type    TEXT,
    resource_name    TEXT,
    tags             TEXT[]      NOT NULL DEFAULT '{}',
    context          JSONB       NOT NULL
);
CREATE INDEX events_organization_timestamp_idx ON cdk_auditlog.events (organization_id, timestamp DESC, id DESC);
