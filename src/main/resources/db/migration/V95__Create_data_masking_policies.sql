-- The data-masking policies of each organization, by name (io.alrelin.datamasking.service.PolicyService).
-- topics: names, a trailing '*' making a prefix; rule: MaskAll, MaskFirstN or MaskLastN; n: the count of the last two.

CREATE TABLE data_masking_policies (
    organization_id INT    NOT NULL REFERENCES organizations (id) ON DELETE CASCADE,
    name            TEXT   NOT NULL,
    topics          TEXT[] NOT NULL,
    fields          TEXT[] NOT NULL,
    rule            TEXT   NOT NULL,
    n               INT,
    PRIMARY KEY (organization_id, name)
);
